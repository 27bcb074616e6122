/*
 * Reads packaged raw resources, assets or disk files into strings, byte arrays or streams. Text
 * readers collect lines with a BufferedReader. Byte readers size a buffer first and return an
 * empty array when the single read does not match that size. Read errors are swallowed: the raw
 * text reader returns null, the byte readers an empty array, and the asset text reader returns
 * whatever it collected.
 */
package com.pridalia.vto.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Raw Resource Reader
 * ----------------------------
 * File I/O util that allows reading from /res/raw and /assets when running on Android
 * 
 */
public class RawResourceReader {
	
	public static String readTextFileFromRawResource(final Context context, final int resourceId)
	{
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String nextLine;
		final StringBuilder body = new StringBuilder();
		String shaderSource = null;
		try
		{
			// Each line gets a trailing newline appended, since readLine strips terminators, so
			// "a\r\nb" becomes "a\nb\n".
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				body.append(nextLine);
				body.append('\n');
			}
			shaderSource =  body.toString();
		}
		catch (IOException ignored) {
		}
		return shaderSource;
		
	}
	public static byte[] readRawFile(final Context context, final int resourceId)
	{
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		// The buffer length comes from the descriptor length of the same resource.
		final int size = (int) context.getResources().openRawResourceFd(resourceId).getLength();
        final byte[] buffer = new byte[size];
        int read = 0;
        try {
            read = inputStream.read(buffer);
        } catch (IOException ignored) {
        }
        // A read that returns fewer bytes than the length, or -1, gives an empty array; for
        // example, size 100 with 64 bytes read returns an empty array.
        if (read != size)
        	return new byte[0];
		return buffer;
	}
	public static InputStream inputStreamFromResource(final Context context, final int resourceId)
	{
		return context.getResources().openRawResource(resourceId);
	}
	/**
	 * Returns null when the asset cannot be opened; ACCESS_BUFFER asks the asset manager to load
	 * the content for fast small reads.
	 */
	public static InputStream inputStreamFromAssets(final Context context, final String resourceId)
	{
		InputStream ins = null;
		try
		{
			ins = context.getResources().getAssets().open(resourceId, AssetManager.ACCESS_BUFFER);
		} catch (IOException ignored) {}
		return ins;
	}
    /**
     * Tries resourceId as a path on disk first, then as an asset name; any IOException, including
     * a short read, ends in an empty array.
     */
    public static byte[] readRawFile(final Context context, final String resourceId) {
        try
 	   {
           	  InputStream inputstream = null;
           	  FileInputStream f;
           	  int size;
 	
          try {
 			  f = new FileInputStream(resourceId);
              inputstream = f;
              size = (int) f.getChannel().size();
           } 
 		 catch (FileNotFoundException e) 
 		 {
 		  	// Not a file on disk, fall back to the assets
 		  	inputstream = context.getResources().getAssets().open(resourceId, AssetManager.ACCESS_BUFFER);
 		  	// The asset stream gives no size here, so the size is the number of bytes skip
 		  	// reports, and reset rewinds to the start for the read below.
 		  	size = (int) inputstream.skip(0x40000000);
           	inputstream.reset();
 		 }	

 		  byte[] buffer = new byte[size] ; 
 		  
 	      int read;
	 	         read = inputstream.read(buffer);
	 	     
 	        
 	      inputstream.close();
 	        
 	      // A single read shorter than size becomes an IOException, so the catch below returns an
 	      // empty array.
 	      if (read != size)
 	      	throw new IOException("Unable to open file");
 	        
      	return buffer;
       }
       catch (IOException ignored) 
       {
       	return new byte[0];
       }
    }
    /**
     * Joins the lines of a text asset with no separator, so "a\nb" gives "ab". A missing asset
     * makes the reader constructor fail on the null stream, and the catch then leaves an empty
     * string.
     */
    public static String readTextAssetFromRawFile(final Context context, final String resourceId) {
    	StringBuffer stringData = new StringBuffer();
	    BufferedReader oFileInput = null;

	    try
	    {
	    	oFileInput = new BufferedReader(new InputStreamReader(inputStreamFromAssets(context, resourceId)));
	        
	        String inputLine;
	        while ((inputLine = oFileInput.readLine()) != null)
	        {
	            stringData.append(inputLine);
	        }
	    }

		catch (Exception e) {
		}
	    finally
	    {
	        if (oFileInput != null)
			try {
				oFileInput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    return stringData.toString();
    }
}
