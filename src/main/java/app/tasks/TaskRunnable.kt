/*
 * Packs many small deferred actions into one Runnable: the constructor stores an int selector and
 * two objects, and run() casts those objects to the types that selector expects before acting. A
 * wrong pairing of type and objects shows up only as a ClassCastException when run() executes, not
 * at construction. The actions include a tracking status request that posts follow-up tasks to a
 * service handler, serial-executor steps, token fetches that complete a task, listener fan-out,
 * one-shot value delivery, and thread setup before a wrapped runnable.
 */
package app.tasks

import executor.SerialExecutor
import android.app.job.JobParameters
import android.graphics.Typeface
import android.os.StrictMode
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.r_2
import com.bririlix.minierp.BackgroundLocationService
import app.ui.LocationUploadTask
import app.ui.ShiftStartTask
import work.TaskHolder
import work.WorkSpecHolder
import work.WorkerStateCollection
import work.WorkRequestInfo
import dispatch.EventDispatcher
import widget.TypefaceCallback
import results.ResultListener
import events.ResultEvent
import model.InputData
import completion.TaskCompletion
import components.ValueCollector
import components.LazyProvider
import providers.ValueHolder
import threads.ThreadConfig
import threads.ResultCallable
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.Callable
import org.json.JSONObject
import util.Closeables

class TaskRunnable(val type: Int, val instance: Any?, val extra: Any?) : Runnable {
    override fun run() {
        // The type selects which deferred action runs with the two stored objects.
        when (type) {
            // The false argument asks the scheduler not to reschedule the job.
            0 -> {
                (instance as JobInfoSchedulerService).jobFinished(extra as JobParameters, false)
            }

            1 -> {
                val service = instance as BackgroundLocationService
                val serviceRef = service.sending
                val handler = service.handler
                val timeoutRunnable = extra as Runnable
                try {
                    val json = JSONObject().put("action", "status")
                    val resp = service.postTracking(json)
                    // A 401 or 403 skips parsing and posts code 4. Any other status is parsed: for
                    // example, 500 gives ok false and active false, and 200 with ok true but
                    // tracking_active false also gives active false. A ShiftStartTask is posted in
                    // both cases.
                    if (resp.code != 401 && resp.code != 403) {
                        val body = resp.json
                        val ok = resp.code in 200..299 && body.optBoolean("ok")
                        val active = ok && body.optBoolean("tracking_active")
                        // optString returns the given default when the key is absent, so a missing
                        // shift_title yields the built-in title and a missing skip_reason yields
                        // an empty string.
                        val shiftTitle = body.optString("shift_title", "شیفت جاری")
                        val skipReason = body.optString("skip_reason")
                        var fromMs = 0L
                        // A missing or malformed tracking_from makes parse throw, which leaves
                        // fromMs at 0. The same holds for untilMs below, and shift_day_id reads as
                        // 0 when absent.
                        try {
                            fromMs = OffsetDateTime.parse(body.optString("tracking_from")).toInstant().toEpochMilli()
                        } catch (e: Throwable) {
                        }
                        val shiftDayId = body.optLong("shift_day_id")
                        var untilMs = 0L
                        try {
                            untilMs = OffsetDateTime.parse(body.optString("tracking_until")).toInstant().toEpochMilli()
                        } catch (e: Throwable) {
                        }
                        handler.post(ShiftStartTask(service, active, fromMs, untilMs, shiftDayId, shiftTitle, skipReason))
                    } else {
                        handler.post(LocationUploadTask(service, 4))
                    }
                } catch (ex: Exception) {
                    handler.post(LocationUploadTask(service, 6))
                } finally {
                    serviceRef.set(false)
                    service.scheduleUpload()
                    handler.postDelayed(timeoutRunnable, 60000L)
                    handler.post(LocationUploadTask(service, 5))
                }
            }

            2 -> {
                val innerRunnable = instance as Runnable
                val executor = extra as SerialExecutor
                // scheduleNext sits in finally, so the executor moves on to its next queued task
                // even when the inner runnable throws.
                try {
                    innerRunnable.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            3 -> {
                val activity = instance as androidx.fragment.app.q_2
                androidx.activity.l_2.d(extra as androidx.activity.w_2, activity)
            }

            4 -> {
                val completion = extra as TaskCompletion
                val messaging = instance as FirebaseMessaging
                // The value from messaging.a() completes the task, and any Exception fails it
                // instead, so a waiter receives one outcome or the other.
                try {
                    val token = messaging.a()
                    completion.setResult(token)
                } catch (ex: Exception) {
                    completion.task.setException(ex)
                }
            }

            5 -> {
                val completion = extra as TaskCompletion
                val messaging = instance as r_2
                // Same completion pattern as type 4, with a different source object.
                try {
                    val token = messaging.a()
                    completion.setResult(token)
                } catch (ex: Exception) {
                    completion.task.setException(ex)
                }
            }

            6 -> {
                val command = extra as Runnable
                val exec = instance as SerialExecutor
                try {
                    command.run()
                } finally {
                    exec.scheduleNext()
                }
            }

            7 -> {
                val collection = instance as WorkerStateCollection
                val inputData = extra as InputData
                // Listeners run while collection.lock is held, so each one gets the same inputData
                // with false, and a slow listener delays anyone else waiting on that lock.
                synchronized(collection.lock) {
                    for (listener in collection.listeners) {
                        listener.onStateChanged(inputData, false)
                    }
                }
            }

            8 -> {
                val dispatcher = instance as EventDispatcher
                val requestInfo = extra as WorkRequestInfo
                dispatcher.processor.process(requestInfo, 3)
            }

            9 -> {
                // Every element must be a ResultListener. Each receives resultEvent.value in list
                // order, and a listener that throws stops delivery to the rest.
                val listeners = instance as List<*>
                val resultEvent = extra as ResultEvent
                val iterator = listeners.iterator()
                while (iterator.hasNext()) {
                    val listener = iterator.next() as ResultListener
                    listener.onResult(resultEvent.value)
                }
            }

            10 -> {
                val workSpecHolder = instance as WorkSpecHolder
                val uuid = extra as UUID
                val uuidStr = uuid.toString()
                Closeables.cancelWorkSpec(workSpecHolder, uuidStr)
            }

            11 -> {
                val callback = instance as TypefaceCallback
                val typeface = extra as Typeface
                callback.applyFont(typeface)
            }

            12 -> {
                val provider = instance as LazyProvider
                val holder = extra as ValueHolder
                // Guards one-time delivery: a second call finds the value already set and throws.
                if (provider.value != LazyProvider.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Taking the callback and storing the value happen under one lock, so the callback
                // is handed out once and then cleared.
                val callback = synchronized(provider) {
                    val previous = provider.callback
                    provider.callback = null
                    provider.value = holder
                    previous
                }
                // Fails when no callback was registered.
                callback!!.handle(holder)
            }

            13 -> {
                val collector = instance as ValueCollector
                val valueHolder = extra as ValueHolder
                synchronized(collector) {
                    val collectedList = collector.collected
                    // Until collected exists, holders are buffered unresolved in pending. After
                    // that, get() is called at once and its result is stored.
                    if (collectedList == null) {
                        collector.pending.add(valueHolder)
                    } else {
                        collectedList.add(valueHolder.get())
                    }
                }
            }

            14 -> {
                val threadConfig = instance as ThreadConfig
                val realRunnable = extra as Runnable
                // The priority and StrictMode policy are applied to the current thread before the
                // wrapped runnable runs, and they stay in effect on that thread after it returns.
                android.os.Process.setThreadPriority(threadConfig.priority)
                val policy = threadConfig.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                realRunnable.run()
            }

            else -> {
                // Reached for any type outside 0 to 14. The Callable's result goes to onSuccess,
                // or any Exception it throws goes to onFailure.
                val callable = instance as Callable<*>
                val holder = extra as TaskHolder
                val result = holder.result as ResultCallable
                try {
                    val content = callable.call()
                    result.onSuccess(content)
                } catch (ex: Exception) {
                    result.onFailure(ex)
                }
            }
        }
    }
}
