/* Stand-in for androidx.activity.result.ActivityResult (AndroidX is not on Maven Central): the app uses only its type. */
package androidx.activity.result;

public final class ActivityResult {
}
