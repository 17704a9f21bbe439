/* Stand-in for an obfuscated failure receiver that app/ui/SubscriptionsCallback.kt hands a Throwable. */
package app.jobs;

public interface FailureHandler {
    void handleFailure(Throwable throwable);
}
