package app.ui;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import common.VoidResult;
import functions.Action;
import jobs.JobSchedulerCompat;
import jobs.JobSchedulerHelper;
import model.WorkSpecStore;
import operations.Operations;
import sql.SharedStatement;
import sqlite.CompiledStatement;
import work.WorkOperation;
import work.WorkSchedulers;
import work.WorkSpecHolder;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;

import java.util.ArrayList;

public final class CallbackInvoker implements Action {
    public final int mode;
    public final Object target;

    public CallbackInvoker(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        VoidResult done = VoidResult.INSTANCE;
        switch (this.mode) {
            case 0:
                ((PostRunnableAction) this.target).invoke();
                return done;
            case 1:
                ((ActivityCallback2) this.target).invoke();
                return done;
            case 2:
                ((ActivityCallback2) this.target).invoke();
                return done;
            case 3:
                ((Action) this.target).invoke();
                return done;
            case 4:
                PaymentManager paymentManager = (PaymentManager) this.target;
                return new Payment(paymentManager.activity, (PaymentConfiguration) paymentManager.serviceHolder.getValue());
            case 5:
                ((PostRunnableAction) this.target).invoke();
                return done;
            case 6:
                WorkOperation operation = (WorkOperation) this.target;
                Operations.execute(operation);
                return done;
            default:
                WorkSpecHolder workSpecHolder = (WorkSpecHolder) this.target;
                int i = Build.VERSION.SDK_INT;
                String str = JobSchedulerHelper.TAG;
                Context context = workSpecHolder.context;
                if (i >= 34) {
                    JobSchedulerCompat.getScheduler(context).cancelAll();
                }
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
                ArrayList pendingJobs = JobSchedulerHelper.getPendingJobs(context, jobScheduler);
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    for (JobInfo info : (ArrayList<JobInfo>) pendingJobs) {
                        JobSchedulerHelper.cancelJob(jobScheduler, info.getId());
                    }
                }
                WorkDatabase workDatabase = workSpecHolder.database;
                WorkSpecStore workSpecStore = workDatabase.u();
                WorkDatabase workDatabase2 = workSpecStore.database;
                workDatabase2.b();
                SharedStatement sharedStatement = workSpecStore.sharedStatement;
                CompiledStatement statement = sharedStatement.acquire();
                try {
                    workDatabase2.c();
                    try {
                        statement.execute();
                        workDatabase2.p();
                    } finally {
                        workDatabase2.k();
                    }
                } finally {
                    sharedStatement.release(statement);
                }
                WorkSchedulers.schedule(workSpecHolder.configuration, workDatabase, workSpecHolder.schedulers);
                return done;
        }
    }
}
