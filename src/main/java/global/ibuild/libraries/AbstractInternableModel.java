/*
 * Keeps one process-wide table from ID to model, so each ID maps to at most one registered
 * instance. intern registers a model, find looks one up with a type check, and flush empties the
 * table. All three lock the same static map, so threads see a consistent table, and flush is the
 * only way to free an ID for a different instance.
 */
package global.ibuild.libraries;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractInternableModel extends AbstractModel {
    private static final Map<ID, AbstractModel> interningTable = new HashMap<>();

    public static void flush() {
        //noinspection SynchronizationOnStaticField
        synchronized (interningTable) {
            interningTable.clear();
        }
    }

    public static <C extends AbstractModel> C intern(ID id, C model) {
        // A null ID skips the table entirely and hands the model back unregistered.
        if (id != null) {
            //noinspection SynchronizationOnStaticField,unchecked
            synchronized (interningTable) {
                C existingRecord = (C) interningTable.get(id);
                // Interning the same instance again does nothing; a different instance under a
                // taken ID throws instead of replacing it.
                if (model == existingRecord)
                    ;
                else if (existingRecord != null) throw ExceptionHandler.except(new IllegalStateException("An interned version of " + id + " already exists: " + existingRecord), new Object[]{id, existingRecord});
                else
                    interningTable.put(id, model);
                return model;
            }
        } else return model;
    }

    public static <C> C find(ID id, Class<C> theClass) {
        //noinspection SynchronizationOnStaticField
        synchronized (interningTable) {
            AbstractModel model = interningTable.get(id);
            // An unknown ID returns null; a stored subclass of theClass passes the check, while an
            // unrelated class throws ClassCastException.
            if (model != null) {
                Class<?> aClass = model.getClass();
                if (aClass != theClass && !theClass.isAssignableFrom(aClass))
                    throw ExceptionHandler.except(new ClassCastException("Cannot cast " + model + " to " + theClass.getSimpleName()), new Object[]{id, model, theClass});
                //noinspection unchecked,unchecked
                return (C) model;
            } else return null;
        }
    }
}
