/*
 * Encodes metrics as a MessagePack map in MarshallerV1's layout, with a version entry added.
 * Decodes bytes by reading that entry and treats maps without it as version 0.
 */
package com.zoho.instrument;

import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.type.IntegerValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.ValueFactory;

public class Marshaller {
	
	 /**
	  * A negative key that differs from MarshallerV1's reserved keys, its call keys from 150 and
	  * its metric keys from 1.
	  */
	 static final Integer VERSION = -13;
	 
	 public static Object unmarshall(byte[] rawData) throws Exception {
		 
		   MessagePack messagePack = new MessagePack();
		      
		   MapValue mapValue = (MapValue)messagePack.read(rawData);
		   
		   int version = checkVersion(mapValue);
		   
		   return unmarshall(mapValue, version);
		 }

	  public static byte[] marshall(Object metrics) throws Exception
	  {
		 Map map = MarshallerV1.marshall(metrics);
		 map.put(VERSION, 1);
		 return new MessagePack().write(map);   
	  }
	  
	  private static int checkVersion(MapValue mapValue)
	  {
	    IntegerValue intValue = 
	      (IntegerValue)mapValue.get(
	      ValueFactory.createIntegerValue(VERSION));
	    
	    if (intValue == null) {
	      return 0;
	    }
	    return intValue.getInt();
	  }
	  
	  private static Object unmarshall(MapValue mapValue, int version)  throws Exception
	  {
	    // A missing version key gives 0 and routes to MarshallerV0; any other value goes to
	    // MarshallerV1.
	    if (version == 0) {
	      return MarshallerV0.unmarshall(mapValue);
	    }
	    return MarshallerV1.unmarshall(mapValue);
	  }
	  
	  public static Integer getPortNo(Request req)
	  {
	    // MarshallerV0 also moves its port under this integer key, so this lookup serves both
	    // formats.
	    return MarshallerV1.getPortNo(req);
	  }

}
