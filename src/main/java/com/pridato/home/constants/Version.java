/*
 * Fixed build-region flag; CURRENT selects MAINLAND of the two types.
 */
package com.pridato.home.constants;

public class Version {
    public static final Type CURRENT = Type.MAINLAND;

    public enum Type{
        OVERSEAS,MAINLAND
    }
}
