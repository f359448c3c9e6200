package com.minovo.util;

public class RtspUrl {
	private String url;
	
    /**
     * A null url throws NullPointerException from length() rather than IllegalArgumentException.
     */
    public RtspUrl(String url) throws IllegalArgumentException {
        this.url= url;
        if(url.length()<7)
        	 throw new IllegalArgumentException("Malformed URL");
        if (!url.startsWith("rtsp://"))
            throw new IllegalArgumentException(
                    "Malformed URL");
    }
    
    /**
     * @return String the file portion of the URL.
     */
    public String getFile()
    {
    	String str = url.substring(7);
        
        int p = str.indexOf('/');
        
        String retValue = "";
        if (p != -1) retValue = str.substring(p+1);
        
        return retValue;
    }
    
    /**
     * @return String the host portion of the URL.
     */
    public  String getHost()    {
        // note this does not handle username/password.
        String str = url.substring(7);
        
        // The host ends at the first colon, or else at the first slash: cam:8554/live gives cam.
        int p = str.indexOf(':');
        if (p == -1) p = str.indexOf('/');
        
        String retValue;
        if (p == -1) retValue = str;
        else retValue = str.substring(0, p);
        
        return retValue;
    }
    
    /**
     * @return the port number of this URL or 554 (if port not set)
     */
    public int getPort() 
    {	
    	String str = url.substring(7);
    	
    	int retValue = 554;
    
    	int colon = str.indexOf(':');
    	
    	if (colon != -1) 
    	{
    		// cam:8554/live parses the 8554 between the colon and the slash; cam:8554 parses to
    		// the end of the string.
    		int slash = str.indexOf('/');
    		
    		if (-1 != slash)
    			retValue = Integer.parseInt(str.substring(colon+1, slash));
    		else
    			retValue = Integer.parseInt(str.substring(colon+1));
    	}
    	return retValue;
    }
    
    public boolean isControlable()
    {
    	boolean iscontrol = false;
    	
    	int posi = url.indexOf("C=");
    	
    	if ( -1 != posi )
		{
    		int posii = url.indexOf("&CP");
    		
    		if ( -1 != posii )
    		{
				// For …A=x&C=1&CP=6000 the text between C= and &CP is 1, so the result is true;
				// any other number gives false, and a missing C= or &CP also gives false.
				if ( 1 == Integer.parseInt(url.substring(posi+2,posii)) )
				{
					iscontrol = true;
				}
				else
				{
					iscontrol = false;
				}
    		}
		}
    	
    	return iscontrol;
    }

    /**
     * @return the control port after "CP=" or 5060 (if not set)
     */
    public  int getControlPort()
    {
    	int cpport = 5060;
    	
        int startIndex = url.indexOf( "CP=" );
        int port_length = url.length();
        if ( -1 == startIndex )
        {
        	cpport = 5060;
        }
        else
        {
        	// The port runs to the end of the string, so CP= must be the last field: …&CP=6000
        	// gives 6000.
        	cpport = Integer.parseInt(url.substring(startIndex+3,port_length));
        }
        
    	return cpport;
    }
    
    public String getAuCode()
    {
    	String code = "";
    	int codePosi = url.indexOf("A=");
    	if ( -1 != codePosi )
    	{
    		int rPosi = url.indexOf("&C=");
    		if ( -1 != rPosi )
    		{
    			// A=abc&C=1 gives abc; without &C= the code stays empty.
    			code = url.substring(codePosi+2,rPosi);
    		}
    	}
    	return code;
    }
}
