// Stands in for a library that no registry serves: makes, checks and disposes of the objects an ObjectPool holds.
package com.haiwanwan.common.objectpool;

public interface ObjectFactory<T> {

    T create();

    void destroy(T t);

    boolean validate(T t);
}
