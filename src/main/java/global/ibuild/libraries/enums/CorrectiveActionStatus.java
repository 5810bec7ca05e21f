/*
 * Names the status of a corrective action and converts between the constant, a stored key and a
 * localized label; toKey and fromKey are inverses for open and resolved, and any other key becomes
 * _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum CorrectiveActionStatus implements HasKey {
	
	open,
	resolved,
	_OTHER;
	;
	/**
	 * open only serves as the receiver for fromKey; null or empty input gives _OTHER.
	 */
	public static CorrectiveActionStatus get(final String value) {return (CorrectiveActionStatus) open.fromKey(value);}
	
	     @Override
	    public String toKey() {
	    	 
	          switch (this) {
	            case open:
	            	return "open";
	            
	            case resolved:
	            	return "resolved";
	            
	            default:
	                return "_other";
	            	
	           }//end switch
	      }//end toKey()
	     
     @Override
     public String localize(Context context) {
    	
    if(context == null)
    	throw new IllegalStateException("Context not attached to Activity");	
    
    	switch (this) {
	      case open:
	        return context.getString(R.string.job_status_open);
         
          case resolved:
              return context.getString(R.string.resolved);
          
	      default:
	      	return context.getString(R.string._OTHER_ENUM);
	      	
      }
      
    }//end localize()

    @Override
    public HasKey fromKey(String key) {
        
        if(key == null || key.equals("")) return CorrectiveActionStatus._OTHER;
        // Matching is exact and case-sensitive, so "Open" gives _OTHER; "_other" also falls
        // through to _OTHER.
        switch(key) {
        	
            case "open":         		
            	return open;
           	
            case "resolved":         		
            	return resolved;        	
            
            default:
            	return _OTHER;        	
            
        }//end switch
        
    } //end fromKey()
} //end enum
