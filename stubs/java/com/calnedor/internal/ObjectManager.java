// Stand-in for the runtime's registry: one live Java wrapper per native object, found by its address.
package com.calnedor.internal;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.calnedor.inventor.Inventor;

public final class ObjectManager
{
    private static final Map<Long, WeakReference<Inventor>> live = new HashMap<>();
    private static final Map<Inventor, AbstractNativeResourceHandle> handles = new WeakHashMap<>();
    private static int sweepAt = 1024;

    private ObjectManager()
    {
    }

    static synchronized void register(Inventor owner, AbstractNativeResourceHandle handle)
    {
        handles.put(owner, handle);
        long address = handle.objectAddress();
        if (address != 0 && find(address) == null)
            put(address, owner);
    }

    private static void put(long address, Inventor wrapper)
    {
        live.put(address, new WeakReference<>(wrapper));
        if (live.size() > sweepAt)
        {
            live.values().removeIf(ref -> ref.get() == null);
            sweepAt = Math.max(1024, 2 * live.size());
        }
    }

    private static Inventor find(long address)
    {
        WeakReference<Inventor> ref = live.get(address);
        Inventor found = ref == null ? null : ref.get();
        if (ref != null && found == null)
            live.remove(address);
        return found;
    }

    /** Null for 0; else the live wrapper of that native object, or a new one wrapping it. */
    public static <T extends Inventor> T getManagedObjectFor(Class<T> type, long handle)
    {
        if (handle == 0)
            return null;
        T wrapper = createManagedObject(type, handle, Inventor.ConstructorCommand.WrapExisting);
        synchronized (ObjectManager.class)
        {
            AbstractNativeResourceHandle own = handles.get(wrapper);
            long address = own.objectAddress();
            Inventor existing = find(address);
            if (existing != null && existing != wrapper && type.isInstance(existing))
            {
                own.release();
                return type.cast(existing);
            }
            put(address, wrapper);
        }
        return wrapper;
    }

    /** A new wrapper of the native object, built with the given command; null for 0. */
    public static <T extends Inventor> T createManagedObject(Class<T> type, long handle, Inventor.ConstructorCommand command)
    {
        if (handle == 0)
            return null;
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor(Inventor.ConstructorCommand.class, long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(command, handle);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot wrap native object in " + type.getName(), e);
        }
    }
}
