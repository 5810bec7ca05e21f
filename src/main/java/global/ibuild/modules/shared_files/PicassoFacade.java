package global.ibuild.modules.shared_files;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A facade to isolate {@code iBUILD} App code from possible {@link OutOfMemoryError}
 * s thrown by the {@link Picasso} singleton's {@link Picasso#get()}.
 *
 */
public class PicassoFacade {

    //region public
    public PicassoRequestCreatorFacade load(int resourceId) {
        // Each load overload returns a new facade whose queue holds one BEGIN op. Picasso is not
        // touched until into is called.
        return new PicassoRequestCreatorFacade(this, resourceId);
    }

    public PicassoRequestCreatorFacade load(Uri uri) {
        return new PicassoRequestCreatorFacade(this, uri);
    }

    public PicassoRequestCreatorFacade load(String path) {
        return new PicassoRequestCreatorFacade(this, path);
    }

    public PicassoRequestCreatorFacade load(File file) {
        return new PicassoRequestCreatorFacade(this, file);
    }

    /**
     * A facade to capture the call-chain between {@link #load(int)}, {@link #load(Uri)},
     * {@link #load(String)} or {@link #load(File)} and the terminal op {@link #into} or
     * {@link #into(ImageView)}. The new , op and null temporaries
     * are eliminated by a deferred, linear execution of the captured call-chain upon {@link #into}
     * or {@link #into(ImageView)}.
     *
     * More precisely,
     * <pre>
     * {@code
     * PicassoFacade picasso = new PicassoFacade(context);
     * picasso.load(uri).placeholder(R.drawable.picture_loading).error(R.drawable.picture_notfound).resize(70, 70).centerInside().into(imageView);
     * }
     * </pre>
     * Is equivalent to:
     * <pre>
     * {@code
     * Picasso picasso = Picasso.get();
     * RequestCreator requestCreator = picasso.load(uri);
     * requestCreator = requestCreator.placeholder(R.drawable.picture_loading);
     * requestCreator.error(R.drawable.picture_notfound);
     * requestCreator.resize(70, 70);
     * requestCreator.centerInside();
     * requestCreator.into(imageView);
     * }
     * </pre>
     * but without having to check against null. The latter is important to avoid unhandled
     * {@link OutOfMemoryError}s when obviously Picasso cannot be allocated.
     *
     */
    public static class PicassoRequestCreatorFacade {
        /**
         * Invariant: element 0 is always the BEGIN op and later elements are chained ops in call
         * order. into replays them in exactly this order.
         */
        List<OpAndArgs> queue;
        PicassoFacade picassoFacade;

        /**
         * Leaves picassoFacade null and the queue empty. Only the chained ops use it, and they
         * fill in both fields from the source facade.
         */
        PicassoRequestCreatorFacade() {
            queue = new Vector<>();
        }

        /**
         * Each BEGIN sets exactly one source field. resourceId is boxed from an int here, so it is
         * never null.
         */
        PicassoRequestCreatorFacade(global.ibuild.modules.shared_files.PicassoFacade picassoFacade, int resourceId) {
            this();
            this.picassoFacade = picassoFacade;
            OpAndArgs opAndArgs = new OpAndArgs();
            queue.add(opAndArgs);
            opAndArgs.op = Op.BEGIN;
            opAndArgs.resourceId = resourceId;
        }

        PicassoRequestCreatorFacade(global.ibuild.modules.shared_files.PicassoFacade picassoFacade, Uri uri) {
            this();
            this.picassoFacade = picassoFacade;
            OpAndArgs opAndArgs = new OpAndArgs();
            queue.add(opAndArgs);
            opAndArgs.op = Op.BEGIN;
            opAndArgs.uri = uri;
        }

        PicassoRequestCreatorFacade(global.ibuild.modules.shared_files.PicassoFacade picassoFacade, File file) {
            this();
            this.picassoFacade = picassoFacade;
            OpAndArgs opAndArgs = new OpAndArgs();
            queue.add(opAndArgs);
            opAndArgs.op = Op.BEGIN;
            opAndArgs.file = file;
        }

        /**
         * A null path leaves every source field of BEGIN null. into then fails in run's BEGIN
         * branch instead of loading anything.
         */
        PicassoRequestCreatorFacade(global.ibuild.modules.shared_files.PicassoFacade picassoFacade, String path) {
            this();
            this.picassoFacade = picassoFacade;
            OpAndArgs opAndArgs = new OpAndArgs();
            queue.add(opAndArgs);
            opAndArgs.op = Op.BEGIN;
            opAndArgs.string = path;
        }

        //region chained ops
        public PicassoRequestCreatorFacade config(android.graphics.Bitmap.Config config) {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            // Chained ops copy the queue rather than append to it. The receiver stays unchanged,
            // so two ops called on the same facade give two independent chains.
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            // Appended last so it runs after every earlier op, which keeps Picasso's call order
            // identical to the caller's chain.
            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.config;
            opAndArgs.config = config;
            return clone;
        }

        public PicassoRequestCreatorFacade error(int errorResId) {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.error;
            opAndArgs.errorResId = errorResId;
            return clone;
        }

        public PicassoRequestCreatorFacade placeholder(int placeholderResId) {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.placeholder;
            opAndArgs.placeholderResId = placeholderResId;
            return clone;
        }

        public PicassoRequestCreatorFacade resize(int targetWidth, int targetHeight) {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.resize;
            opAndArgs.targetWidth = targetWidth;
            opAndArgs.targetHeight = targetHeight;
            return clone;
        }

        public PicassoRequestCreatorFacade transform(Transformation transformation) {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.transform;
            opAndArgs.transformation = transformation;
            return clone;
        }

        public PicassoRequestCreatorFacade centerInside() {
            //clone & add op at end
            PicassoRequestCreatorFacade clone = new PicassoRequestCreatorFacade();
            clone.picassoFacade = this.picassoFacade;
            //noinspection unchecked not checked since var queue can only be of type List<OpAndArgs> and there are no sub-classes generated
            clone.queue = new Vector( this.queue );

            OpAndArgs opAndArgs = new OpAndArgs();
            clone.queue.add(opAndArgs);
            opAndArgs.op = Op.centerInside;
            return clone;
        }
        //endregion

        //region terminal ops
        public void into(Target target) {
            try {
                // Null when Picasso.get() threw OutOfMemoryError in the constructor. The request
                // is then dropped without any error.
                Picasso picasso = PicassoFacade.picasso;
                if (picasso != null) {
                    RequestCreator requestCreator = null;
                    // BEGIN runs first and creates the RequestCreator. Every later op dereferences
                    // it, so BEGIN must stay at the head of the queue.
                    for (OpAndArgs opAndArgs : queue)
                        requestCreator = opAndArgs.run(picasso, requestCreator);
                    if (requestCreator != null)
                        requestCreator.into(target);
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                // Only OutOfMemoryError is swallowed, whether from replay or from into. Any other
                // exception propagates to the caller.
                Utils.ignoreException(outOfMemoryError);
            }
        }

            /**
             * Asynchronously fulfills the request into the specified {@link android.widget.ImageView}.
             * <p>
             * <em>Note:</em> This method keeps a weak reference to the {@link android.widget.ImageView} instance and
             * will automatically cancel the request if the {@link android.widget.ImageView} is garbage collected.
             */
        public void into(ImageView target) {
            // A null callback means nobody is notified of success or failure.
            into(target, null);
        }

        /**
         * Asynchronously fulfills the request into the specified {@link ImageView}.
         * <p>
         * <em>Note:</em> This method keeps a weak reference to the {@link ImageView} instance and will
         * automatically cancel the request if the {@link ImageView} is garbage collected. If you want
         * to be notified about the status of the request then pass in a {@link Callback} instance.
         *
         * @param target   Target ImageView
         * @param callback A callback to be invoked when the image has been loaded.
         *                 Will not be invoked if Picasso instance could not be allocated due to {@link OutOfMemoryError}s.
         */
        public void into(ImageView target, Callback callback) {
            try {
                // Same replay as into(Target). If the shared instance is null, the callback is
                // never invoked.
                Picasso picasso = PicassoFacade.picasso;
                if (picasso != null) {
                    RequestCreator requestCreator = null;
                    for (OpAndArgs opAndArgs : queue)
                        requestCreator = opAndArgs.run(picasso, requestCreator);
                    if (requestCreator != null)
                        requestCreator.into(target, callback);
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                Utils.ignoreException(outOfMemoryError);
            }
        }
        //endregion
    }
    //endregion

    //region PicassoFacade internals
    static private final Object sync = new Object();
    private static final boolean USE_DEFAULT_PICASSO = true;
    private static Picasso picasso;
    /**
     * The instance is created lazily and shared across all facades, with a double check around the
     * lock. The context argument is not read.
     */
    PicassoFacade(Context context) {
        if (picasso == null) {
            try {
                synchronized (sync) {
                    if (picasso == null)
                        picasso = Picasso.get();
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                // Left null so the next facade constructed tries Picasso.get() again.
                picasso = null;
            }
        }
    }
    //END PicassoFacade internals

    //region Op and args helper classes
    /**
     * Op is one of the {@link PicassoRequestCreatorFacade} member methods that
     * perform the deferred calls to {@link RequestCreator} member methods without instant checks for
     * {@code null}.
     *
     */
    enum Op {
        BEGIN, //start op without any calls to member methods of RequestCreator
        config, //call config on the current RequestCreator
        error, //call error on the current RequestCreator
        placeholder, //call placeholder on the current RequestCreator
        resize, //call resize on the current RequestCreator
        transform, //call transform on the current RequestCreator
        centerInside //call centerInside on the current RequestCreator
    }

    /**
     * The storage for an {@link Op} to be performed on a specific {@link RequestCreator} object
     * with the passed in arguments.
     *
     */
    private static class OpAndArgs implements Cloneable {
        /**
         * Only the fields used by op are set; all others stay null.
         */
        Op op;
        File file = null;
        Uri uri = null;
        String string = null;
        /**
         * The source fields are boxed so that null can mean "not this source" in the BEGIN checks.
         * For the other ops, run unboxes fields that the matching chained method always set.
         */
        Integer resourceId = null;
        Integer errorResId = null;
        Integer placeholderResId = null;
        Integer targetWidth = null;
        Integer targetHeight = null;
        Transformation transformation = null;
        android.graphics.Bitmap.Config config = null;

        RequestCreator run(Picasso picasso, RequestCreator requestCreator) {
            switch (op) {
                case BEGIN:
                    // Precedence is file, then uri, then string, then resourceId. Only the first
                    // non-null field is loaded.
                    if (file != null)
                        requestCreator = picasso.load(file);
                    else if (uri != null)
                        requestCreator = picasso.load(uri);
                    else if (string != null)
                        requestCreator = picasso.load(string);
                    else if (resourceId != null)
                        requestCreator = picasso.load(resourceId);
                    else
                        throw ExceptionHandler.except(new IllegalStateException("Invalid .into context"), this);
                    break;
                case config:
                    // Never null at this point, because BEGIN is always the first op run.
                    requestCreator = requestCreator.config(config);
                    break;
                case error:
                    requestCreator = requestCreator.error(errorResId);
                    break;
                case placeholder:
                    requestCreator = requestCreator.placeholder(placeholderResId);
                    break;
                case resize:
                    requestCreator = requestCreator.resize(targetWidth, targetHeight);
                    break;
                case transform:
                    requestCreator = requestCreator.transform(transformation);
                    break;
                case centerInside:
                    requestCreator = requestCreator.centerInside();
                    break;
                default:
                    // Reached only if an Op constant is added without a matching case.
                    throw ExceptionHandler.except(new IllegalStateException("Unhandled case: " + op), op, this);
            }
            return requestCreator;
        }
    }
    //endregion
}
