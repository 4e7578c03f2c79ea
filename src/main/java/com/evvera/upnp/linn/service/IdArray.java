/*
 * Decodes the binary IdArray state variable into a list of track ids. Null input yields an empty
 * list. A length that is not a multiple of 4 is logged and yields null. Internal is a plain pair
 * of a token and raw array bytes.
 */
package com.evvera.upnp.linn.service;

import java.util.ArrayList;
import java.util.logging.Logger;

public class IdArray {

	private static final Logger logger = Logger.getLogger(IdArray.class.getName());

	
	static public ArrayList<Long> parseIdArray(byte[] array) {
		ArrayList <Long> ids = new ArrayList<Long>();

		if(array == null)
			return ids;
		
        // each id is 4 bytes, big-endian; zero ids are skipped
        if (array.length%4!=0){
        	logger.warning("IdArray length not a multiple of 4");
        	return null;            
        }
        for (int i = 0 ; i < array.length ; i += 4){
            // Masking each byte with 0xff stops sign extension, and building in a long keeps ids
            // above 2^31 positive. For example, bytes 00 00 01 02 give 258, and FF FF FF FF give
            // 4294967295.
            long val = (((long)(array[i  ]&0xff)<<24) |
                          ((long)(array[i+1]&0xff)<<16) |
                          ((long)(array[i+2]&0xff)<<8) |
                          (array[i+3]&0xff));
            if(val != 0)
            	ids.add(val);
		}
        	
		return ids;
	}
	

	static public class Internal {
		public long   token;
		public byte[] idArrayBytes;
		
		/**
		 * Names of the two public fields in declaration order.
		 */
		public final static String fieldNames[] = {"token", "idArrayBytes"};
	}

}
