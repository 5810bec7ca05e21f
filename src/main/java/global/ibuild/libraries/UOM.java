package global.ibuild.libraries;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class to implement units of measure/arbitrary objects that need to be referenced by id and name
 */
@SuppressWarnings ({"unused", "WeakerAccess"})
public class UOM implements CanDecontextualize {

    // We hold a map of all the interned UOMs

    static final Map<String, UOM> INTERNED_UOMS = new HashMap<>();

    protected String id;

    protected String name;

    @Override
    public Object decontextualize () {
        return getName();
    }

    public String getId () {
        return id;
    }

    private void setId (String id) {
        this.id = id;
    }

    public String getName () {
        return name;
    }

    private void setName (String name) {
        this.name = name;
    }

    /**
     * Intern a unit of measure: add it to the map of known UOMs.
     * We force this to be centralised so that identical units are
     * actually the same object.
     *
     * @param id - Id of the UOM
     * @param name - Name of the UOM
     * @param theClass - Class to instantiate when the UOM is not yet known
     * @return If the name is null there is no UOM, so return null. Otherwise return the UOM.
     */

    static <E> E intern (String id, String name, Class<? extends UOM> theClass) {
        // A null name means no UOM: null is returned and the map is left untouched, even if the id
        // is already interned.
        if (name == null) {
            return null;
        }
        Map<String, UOM> map = INTERNED_UOMS;
        UOM uom;
        synchronized (map) {
            uom = map.get (id);
        }
        if (uom == null) {
            synchronized (map) {
                // Read again under the lock so that two threads interning the same id both end up
                // with the one instance created first.
                uom = map.get (id);
                // For an id that is already known, the name passed in is ignored and the first
                // caller's name is kept.
                if (uom == null) try {
                    uom = theClass.newInstance();
                    uom.setId (id);
                    uom.setName (name);
                    map.put (id, uom);

                } catch (IllegalAccessException e) {
                    throw ExceptionHandler.asRuntime (ExceptionHandler.except (e, id, name, theClass));

                } catch (InstantiationException e) {
                    throw ExceptionHandler.asRuntime (ExceptionHandler.except (e, id, name, theClass));
                }
            }
        }

        Class uomClass = uom.getClass();
        // An id already interned under an unrelated class fails here rather than being returned as
        // the wrong type; a subclass of theClass is accepted.
        if (uomClass != theClass && !theClass.isAssignableFrom (uomClass)) {
            throw ExceptionHandler.except (new IllegalArgumentException ("Wrong class for interned UOM"), uom, id, name, theClass);
        }

        return (E) uom;
    }

    public static UOM find (String id) {
        return INTERNED_UOMS.get (id);
    }

    public String stringForToStrings () {
        return id;
    }

    public String localise () {
        return name;
    }

    @Override
    public String toString () {
        return "#<" + getClass().getSimpleName() + ": " + id + ", " + name + " @" + Integer.toHexString (hashCode()) + ">";
    }

    public String prettyString () {
        return id;
    }

}
