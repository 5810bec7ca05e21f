/*
 * Tags a document with its purpose and converts between the constant, a lowercase stored key and a
 * localized label. Each key from toKey parses back through fromKey, and anything unrecognized
 * becomes _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum DocumentPurpose implements HasKey {

	ARCHITECTURAL_PLAN,
  STRUCTURAL_PLAN,
  UNPRICED_BOQ,
  THUMBNAIL,
  _OTHER;

    ;
	
	/**
	 * Null or empty input gives _OTHER; the receiver of fromKey does not affect the result.
	 */
	public static DocumentPurpose get(final String value) {return (DocumentPurpose) _OTHER.fromKey(value);}
	
	     @Override
	    public String toKey() {
	    	 
	          switch (this) {
              case ARCHITECTURAL_PLAN:
                  return "architectural_plan";

              case UNPRICED_BOQ:
                  return "unpriced_boq";

              case STRUCTURAL_PLAN:
                  return "structural_plan";

              case THUMBNAIL:
                  return "thumbnail";

              default:
                  return "_other";
	            	
	           }//end switch
	      }//end toKey()
	     
     @Override
     public String localize(Context context) {
    	
    // A null context throws IllegalStateException rather than falling back to a default label.
    if(context == null)
    	throw new IllegalStateException("Context not attached to Activity");	
    
    	switch (this) {
          case ARCHITECTURAL_PLAN:
              return context.getString(R.string.project_architectural_plan);

          case UNPRICED_BOQ:
              return context.getString(R.string.project_unpriced_boq);

          case STRUCTURAL_PLAN:
              return context.getString(R.string.project_structural_plan);

          case THUMBNAIL:
              return context.getString(R.string.thumbnail);

	      default:
	      	return context.getString(R.string._OTHER_ENUM);
	      	
      }
      
    }

    @Override
    public HasKey fromKey(String key) {
        
        if(key == null || key.equals("")) return DocumentPurpose._OTHER;
        // Case-sensitive exact match, so "Thumbnail" is not recognized and gives _OTHER, as does
        // "_other" itself.
        switch(key) {

            case "architectural_plan":
                return ARCHITECTURAL_PLAN;

            case "unpriced_boq":
                return UNPRICED_BOQ;

            case "structural_plan":
                return STRUCTURAL_PLAN;

            case "thumbnail":
                return THUMBNAIL;

            default:
            	return _OTHER;        	
            
        }//end switch
        
    } //end fromKey()
	
} //end enum DocumentPurpose
