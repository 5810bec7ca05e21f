/*
 * Tracks the state of an expression of interest, converting it to a lowercase key for storage and
 * back, and to a localized label; decontextualize returns that same key. UNKNOWN is a real status
 * with its own "unknown" key and is distinct from _OTHER, which is what null, empty or
 * unrecognized keys become.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.modules.shared_files.Utils;

public enum ExpressionOfInterestStatus implements HasKey, CanDecontextualize {
	
	UNKNOWN,
	APPROVED,
	QUOTED,
	REJECTED,
	PRIVATE_INVITE,
	_OTHER;
	;
	
	@Override
	public Object decontextualize() {
		return toKey();
	}
	
	/**
	 * Null input yields _OTHER, not UNKNOWN, even though UNKNOWN is the receiver.
	 */
	public static ExpressionOfInterestStatus get(final String value) {return (ExpressionOfInterestStatus) UNKNOWN.fromKey(value);}
	
	     @Override
	    public String toKey() {
	    	 
	          switch (this) {
	            case UNKNOWN:
	            	return "unknown";
	            
	            case APPROVED:
	            	return "approved";
	            
	            case REJECTED:
	            	return "rejected";
	            case PRIVATE_INVITE:
	            	return "private_invite";
	              case QUOTED:
	              	return "quoted";
	            
	            default:
	                return "_other";
	            	
	           }//end switch
	      }//end toKey()
	     
     @Override
     public String localize(Context context) {
    	
    if(context == null)
    	throw new IllegalStateException("Context not attached to Activity");	
    
    	// _OTHER's label comes from Utils.getEnglishString, while every named status uses
    	// context.getString.
    	switch (this) {
	      case UNKNOWN:
	        return context.getString(R.string.expression_of_interest_status_unknown);
         
           case APPROVED:
              return context.getString(R.string.expression_of_interest_status_approved);
          
              case REJECTED:
              return context.getString(R.string.expression_of_interest_status_rejected);

          case PRIVATE_INVITE:
              return context.getString(R.string.private_invite);
          case QUOTED:
              return context.getString(R.string.expression_of_interest_status_quoted);
	      default:
	      	return Utils.getEnglishString(context, R.string._OTHER_ENUM);
	      	
      }
      
    }

    @Override
    public HasKey fromKey(String key) {
        
        if(key == null || key.equals("")) return _OTHER;
        // Exact, case-sensitive match; each key toKey emits maps back to its own constant, and
        // "_other" falls to the default.
        switch(key) {
        	
            case "unknown":         		
            	return UNKNOWN;
            	
            case "approved":         		
            	return APPROVED;
            	
            case "rejected":
                return REJECTED;

          case "private_invite":
              return PRIVATE_INVITE;
             case "quoted":
                  return QUOTED;
            default:
            	return _OTHER;        	
            
        }//end switch
        
    } //end fromKey()
	
} //end enum ExpressionOfInterestStatus
