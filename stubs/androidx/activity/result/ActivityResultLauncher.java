/* Stand-in for androidx.activity.result.ActivityResultLauncher (AndroidX is not on Maven Central). */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    /** Starts the contract's request; the answer reaches the registered callback. */
    public abstract void launch(I input);
}
