/*
 * Maps a primitive type name to its Class for parameter lists read from the mapping file.
 */
package org.jboss.security.acl;

import java.lang.reflect.Field;

/**
 * Provides an assistance on primitive Java types.
 */
public class PrimitiveHandler {
	public static Class getPrimitiveClass(String primitive)
        throws Exception {
        Class primitiveClass = null;
        
        // int - java.lang.Integer.TYPE
        if (primitive.toLowerCase().equals("int")) {
            Field type = null;
            // Only int, in any letter case, is recognised; other names return null.
            type = Class.forName("java.lang.Integer").getField("TYPE");
            primitiveClass = (Class)type.get(new Integer(0));
        }
        
        return primitiveClass;
    }
}
