/*
 * Stand-in for the collection host's CollectorClassLoader: the loader the host loads a
 * collector with, which knows the collector's class name.
 */
package com.ibm.jac.client;

public class CollectorClassLoader extends ClassLoader {

    private final String collectorClassName;

    public CollectorClassLoader(String collectorClassName, ClassLoader parent) {
        super(parent);
        this.collectorClassName = collectorClassName;
    }

    public String getCollectorClassName() {
        return collectorClassName;
    }
}
