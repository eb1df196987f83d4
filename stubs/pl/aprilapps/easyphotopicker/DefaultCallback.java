package pl.aprilapps.easyphotopicker;

/**
 * Stand-in for EasyImage's callback base (the library is not served): a cancel is ignored
 * unless overridden.
 */
public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
