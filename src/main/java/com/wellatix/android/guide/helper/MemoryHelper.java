/*
 * Measures an object as the byte length of its Java serialization, stream header and class
 * descriptors included; null gives -1, and a non-serializable object makes writeObject throw.
 */
package com.wellatix.android.guide.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class MemoryHelper {

	public static final int sizeOf(Object obj) throws IOException
	{
		if(obj == null)  {
            return -1;
        }

	    ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
	    ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
	    objectOutputStream.writeObject(obj);

	    objectOutputStream.flush();
	    objectOutputStream.close();

	    byte[] bytes = byteArrayOutputStream.toByteArray();

	    return bytes == null ? 0:bytes .length;
	}

}
