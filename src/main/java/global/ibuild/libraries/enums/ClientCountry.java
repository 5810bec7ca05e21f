/*
 * Maps each supported country to its fixed data: lowercase key, display names, dial code, default
 * time zone, numeric country id, ISO code, flag drawable and unit system, each chosen by a switch
 * on the constant with a default branch as fallback. fromKey turns an ISO code, a name or a
 * numeric id string back into a constant, and the static get overloads route through it, so the
 * keys produced here parse again. LOGIN_COMPARATOR uses get and the rank method to put India, then
 * Kenya, ahead of all other countries, and resortCountries applies it to a CountryPicker's list
 * through reflection. isMonopolyFunder checks this country against the current session's funder
 * businesses.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.libraries.SystemOfUnits;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public enum ClientCountry implements HasKey, CanDecontextualize {
	KENYA,
	INDIA,
	NIGERIA,
	SOUTH_AFRICA,
	PHILIPPINES,
	SPAIN,
	UGANDA,
	INDONESIA,
	MALAWI,
	USA,
    LEBANON,
    UK,
	MEXICO,
	PERU,
	/**
	 * _OTHER is what fromKey returns for null, empty or unmatched keys, and it takes the default
	 * branch of every switch below.
	 */
	_OTHER;
	;
	
	/** When we add more countries, place it in this list with a value less
	 * than 1000
	 */
	private static final int NON_CLIENT_COUNTRY = 1000;
	
	/**
	 * Reduces the constant to its toKey string, a value fromKey accepts again.
	 */
	@Override
	public Object decontextualize() {
		return toKey();
	}

	/**
	 * Labels come out in values() order, so index i matches ClientCountry.values()[i]; a null
	 * context makes localize throw IllegalStateException.
	 */
	public static CharSequence[] localizations(Context context) {
		CharSequence[] result = new CharSequence[ClientCountry.values().length];
		for (int i=0; i<result.length; i++) {
			result[i] = ClientCountry.values()[i].localize(context);
		}
		
		return result;
	}

    /**
     * Sorts, in place, the List held in the field named countries on the picker's runtime class;
     * getDeclaredField does not search superclasses, so a subclass instance raises
     * NoSuchFieldException. A non-List value is left alone, and both reflection failures are
     * rethrown as unchecked exceptions.
     */
    public static void resortCountries(CountryPicker picker) {
        Class<? extends CountryPicker> cl = picker.getClass();
        try {
            Field data = cl.getDeclaredField("countries");
            Object countriesList = ExceptionHandler.getFieldValueOverridingSecurity(data, picker);
            if (countriesList instanceof List) {
                // Raw cast: the comparator's bridge method casts each element to Country, so a
                // list of anything else fails with ClassCastException.
                Collections.sort((List)countriesList, LOGIN_COMPARATOR);
            }
        }
        catch (IllegalAccessException except) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(except, picker));
        }
        catch (NoSuchFieldException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, picker));
        }

    }
	/**
	 * fromKey ignores its receiver, so KENYA only supplies an instance to call it on; null or
	 * empty input gives _OTHER, never null.
	 */
	public static ClientCountry get(final String value) {return (ClientCountry) KENYA.fromKey(value);};
	/**
	 * Unlike the String overload, a null Long gives null; otherwise the decimal digits are matched
	 * against the numeric ids, e.g. 89000000000113L gives KENYA.
	 */
	public static ClientCountry get(final Long value) {
        if (value == null) return null;
        return (ClientCountry) KENYA.fromKey(value.toString());
    }
    /**
     * Same as the Long overload, using the long from val().
     */
    public static ClientCountry get(final ID value) {
        if (value == null) return null;
        return (ClientCountry) KENYA.fromKey(Long.toString(value.val()));
    }
    /**
     * Orders INDIA (rank 0) first, then KENYA (rank 1), then every other country by name; nulls
     * sort last. get never returns null here because unknown codes become _OTHER with rank
     * NON_CLIENT_COUNTRY.
     */
    public static Comparator<Country> LOGIN_COMPARATOR = new Comparator<Country>() {
        @Override
        public int compare(Country x, Country y) {
        	if (y == x) return 0;
        	if (y == null) return -1;
        	if (x == null) return 1;
						if (x.equals(y)) return 0;

            ClientCountry xCountry = ClientCountry.get(x.getCode());
            ClientCountry yCountry = ClientCountry.get(y.getCode());
            
            int xRank = xCountry.rankAboveNonClientCountries();
            int yRank = yCountry.rankAboveNonClientCountries();
            
            // Example: Spain and Uganda both rank 1000, so their names decide; India against Spain
            // gives Integer.compare(0, 1000) < 0, so India comes first.
            if (xRank >= NON_CLIENT_COUNTRY && yRank >= NON_CLIENT_COUNTRY) {
            	return x.getName().compareTo(y.getName());
            }
        	
        	//	At least one is a client country, so order by rank.
            return Integer.compare(xRank, yRank);
        }
    };
    
    /**
     * For example, SOUTH_AFRICA becomes "south_africa" and _OTHER becomes "_other"; fromKey maps
     * every such key back to the same constant.
     */
    @Override
    public String toKey() {
    	return name().toLowerCase();
    } //end toKey()
    
    /**
     * Lower values sort earlier in LOGIN_COMPARATOR; all constants except INDIA and KENYA share
     * NON_CLIENT_COUNTRY.
     */
    public int rankAboveNonClientCountries() {
    	switch (this) {
				case INDIA: return 0;
				case KENYA: return 1;
				default: return NON_CLIENT_COUNTRY;
    	}
    }
    
    /**
     * Reads the same string resources as localize, but through Utils.getEnglishString; _OTHER gets
     * the _OTHER_ENUM resource.
     */
    public String englishName(Context context) {
		switch (this) {
      case KENYA:
        return Utils.getEnglishString(context, R.string.kenya);
      case INDIA:
        return Utils.getEnglishString(context, R.string.india);
      case UGANDA:
        return Utils.getEnglishString(context, R.string.uganda);
      case INDONESIA:
        return Utils.getEnglishString(context, R.string.indonesia);
      case MALAWI:
        return Utils.getEnglishString(context, R.string.malawi);
	    case SOUTH_AFRICA:
		    return Utils.getEnglishString(context, R.string.south_africa);
	    case PHILIPPINES:
		    return Utils.getEnglishString(context, R.string.philippines);
			case PERU:
				return Utils.getEnglishString(context, R.string.peru);
	    case SPAIN:
		    return Utils.getEnglishString(context, R.string.spain);
	    case USA:
		    return Utils.getEnglishString(context, R.string.usa);
	    case NIGERIA:
		    return Utils.getEnglishString(context, R.string.nigeria);
          case LEBANON:
              return Utils.getEnglishString(context, R.string.lebanon);
          case UK:
              return Utils.getEnglishString(context, R.string.uk);
	    case MEXICO:
		    return Utils.getEnglishString(context, R.string.mexico);
	    default:
	    	return Utils.getEnglishString(context, R.string._OTHER_ENUM);
    	
    	}
		
	}
    /**
     * Named countries use context.getString, while _OTHER reads its label through
     * Utils.getEnglishString instead.
     */
    @Override
    public String localize(Context context) {
    	
    if(context == null)
    	throw new IllegalStateException("Context not attached to Activity");	
    
    	switch (this) {
	      case KENYA:
	        return context.getString(R.string.kenya);
	      case INDIA:
	        return context.getString(R.string.india);
	      case UGANDA:
	        return context.getString(R.string.uganda);
	      case INDONESIA:
	        return context.getString(R.string.indonesia);
	      case MALAWI:
	        return context.getString(R.string.malawi);
          case SOUTH_AFRICA:
              return context.getString(R.string.south_africa);
          case PHILIPPINES:
			  return context.getString(R.string.philippines);
			case PERU:
				return context.getString(R.string.peru);
	      case SPAIN:
	      return context.getString(R.string.spain);
	      case USA:
		    return context.getString(R.string.usa);
          case NIGERIA:
              return context.getString(R.string.nigeria);
              case LEBANON:
              return context.getString(R.string.lebanon);
              case UK:
              return context.getString(R.string.uk);
	    	case MEXICO:
			    return context.getString(R.string.mexico);
	      default:
	      	return Utils.getEnglishString(context, R.string._OTHER_ENUM);
	      	
      }
      
    }
    
    /**
     * Country code without +
     */
     
     public String dialCode() {
    	
    	// Digits only; USA and _OTHER both give "1".
    	switch (this) {
	      case KENYA:
	        return "254";
	      case INDIA:
	        return "91";
	      case UGANDA:
	        return "256";
	      case INDONESIA:
	        return "62";
	      case MALAWI:
	        return "265";
          case SOUTH_AFRICA:
              return "27";
              case PHILIPPINES:
		    return "63";
		    case PERU:
		    return "51";
				case SPAIN:
		    return "34";
		    case USA:
		    return "1";
	          case NIGERIA:
	              return "234";
	          case LEBANON:
	              return "961";
	          case UK:
	              return "44";
	    	case MEXICO:
		    return "52";
	      default:
	      	return "1";
	      	
      }
      
    }
    
     /**
      * TimeZone.getTimeZone returns GMT for an id it does not recognise rather than throwing;
      * _OTHER shares UK's Europe/London zone.
      */
     public TimeZone defaultTimezone() {
    	
    	switch (this) {
	      case KENYA:
	        return TimeZone.getTimeZone("Africa/Nairobi");
	      case INDIA:
	        return TimeZone.getTimeZone("Asia/Kolkata");
	      case UGANDA:
	        return TimeZone.getTimeZone("Africa/Kampala");
	      case INDONESIA:
	        return TimeZone.getTimeZone("Asia/Jakarta");
	      case MALAWI:
	        return TimeZone.getTimeZone("Africa/Blantyre");
	      case SOUTH_AFRICA:
	        return TimeZone.getTimeZone("Africa/Johannesburg");
	      case PHILIPPINES:
      	return TimeZone.getTimeZone("Asia/Kuala_Lumpur"); // TODO correct
      	case PERU:
      	return TimeZone.getTimeZone("America/Lima");
	      case SPAIN:
	      return TimeZone.getTimeZone("Europe/Madrid");
          case USA:
              return TimeZone.getTimeZone("America/New_York");
          case NIGERIA:
              return TimeZone.getTimeZone("Africa/Lagos");
              case LEBANON:
              return TimeZone.getTimeZone("Asia/Beirut");
              case UK:
              return TimeZone.getTimeZone("Europe/London");
	    case MEXICO:
		    return TimeZone.getTimeZone("America/Mexico_City");
            
	      default:
	      	return TimeZone.getTimeZone("Europe/London");
	      	
      }
      
    }
     
     public ID.Country ibuildCountry() {
    	return ID.Country.wrap(ibuildCountryId());
     }
     public long ibuildCountryId() {
    	
    	// USA has no case, so USA and _OTHER both take the default id 89000000000231, which
    	// fromKey maps back to USA.
    	switch (this) {
	      case KENYA:
	        return 89000000000113L;
	      case INDIA:
	        return 89000000000101L;
	      case UGANDA:
	        return 89000000000227L;
	      case INDONESIA:
	        return 89000000000102L;
	      case MALAWI:
	        return 89000000000131L;
          case SOUTH_AFRICA:
	        return 89000000000202L;
	      case PHILIPPINES:
      	return 89000000000173L;
	   	case PERU:
      	return 89000000000172L;
	      case SPAIN:
      	return 89000000000205L;
	      case NIGERIA:
	        return 89000000000160L;
	      case LEBANON:
      	    return 89000000000121L;
            case UK:
	      		return 89000000000230L;
	       case MEXICO:
		      return 89000000000142L;
	      default:
	        return 89000000000231L;
	      	
      }
			
     }

    /**
     * ISO code of country
     */

    public String isoCountryCode() {
	    
	    // UK gives "GB" and _OTHER gives "--"; fromKey accepts each two-letter code in either case
	    // and returns the same constant, while "--" yields _OTHER.
	    switch (this) {
		      case KENYA:
			        return "KE";
			      case INDIA:
			        return "IN";
			      case UGANDA:
			        return "UG";
			      case INDONESIA:
			        return "ID";
			      case MALAWI:
			        return "MW";
		          case SOUTH_AFRICA:
		              return "ZA";
		          case PHILIPPINES:
			    return "PH";
					case PERU:
			return "PE";
				      case SPAIN:
			      return "ES";
				  case USA:
						  return "US";
		          case NIGERIA:
		              return "NG";
			          case LEBANON:
			              return "LB";
			          case UK:
			              return "GB";
				    case MEXICO:
					    return "MX";
		      default:
		      	return "--";
		      	
	      }
       }
  public int flag() {

	    switch (this) {
		      case KENYA:
			        return R.drawable.kenyanflaglarge;
			      case INDIA:
			        return R.drawable.indiaflag;
			      case UGANDA:
			        return R.drawable.ugandanflaglarge;
			      case INDONESIA:
			        return R.drawable.indonesianflaglarge;
			      case MALAWI:
			        return R.drawable.malawiflaglarge;
		          case SOUTH_AFRICA:
			        return R.drawable.southafricaflag;
			      case PHILIPPINES:
			    return R.drawable.philippineflaglarge;
					  case PERU:
				    return R.drawable.flag_peru;
				  case SPAIN:
				return R.drawable.spainflaglarge;
				  case USA:
					  return R.drawable.usaflag;
		          case NIGERIA:
		              return R.drawable.nigeriaflag;
        case LEBANON:
            return R.drawable.flag_lebanon;
        case UK:
            return R.drawable.flag_united_kingdom;
	    case MEXICO:
		    return R.drawable.flag_mexico;
		      default:
		      	return R.drawable.unknownflag;

	      }

     }

  /**
   * USA uses SystemOfUnits.US, INDIA uses Imperial, and all others, including _OTHER, use MKS.
   */
  public SystemOfUnits systemOfUnits() {
	  switch (this) {
		  case USA:
			  return SystemOfUnits.US;
		  case INDIA:
			  return SystemOfUnits.Imperial;
		  default:
			  return SystemOfUnits.MKS;
	  }
  }
	
	
	/** Only India can have a monopoly funder: true when exactly one funder
	 * business of the session is in this country.
	 */
	public boolean isMonopolyFunder() {
		
		SessionManager sess = SessionManager.session();
		ID.Country country = ibuildCountry();
    // The wrapped id's string form goes through get, so any country other than INDIA returns false
    // before the funder list is read.
    if (ClientCountry.get(country.toString()) != ClientCountry.INDIA) return false;
		List<Businesses_Model> funderBusinesses = sess.getFunderBusinessees();
		int found = 0;
		for (Businesses_Model bus : funderBusinesses) {
			if (bus.getCountry_id().equals(country)) ++found;
		}
		
		boolean result;
		// Zero matches give false and one gives true; two or more are reported through
		// handleAndContinue and return false at once, skipping the log line below.
		switch (found) {
		case 0:
			result = false;
			break;
		case 1:
			result = true;
			break;
		default:	//	Too many!
			ExceptionHandler.handleAndContinue(new IllegalStateException("Too many monopoly funder businesses in country"), this, funderBusinesses);
			return false;
		}
		
		Utils.LogI("ClientCountry", this + " isMonopolyFunder = " + result);
		return result;
	}
	/**
	 * Case-insensitive: the key is lowercased, then matched against ISO codes, English names (some
	 * with both underscore and space spellings) and numeric ids. "IN", "India" and
	 * "89000000000101" all give INDIA; anything unmatched gives _OTHER, never null.
	 */
	@Override
	public HasKey fromKey(String key) {

		if (key == null || key.equals("")) return _OTHER;
		switch (key.toLowerCase()) {
			case "in": return INDIA;
			case "india": return INDIA;
			case "89000000000101": return INDIA;
      case "ke": return KENYA;
      case "kenya" : return KENYA;
			case "89000000000113": return KENYA;
			case "ng": return NIGERIA;
			case "nigeria" : return NIGERIA;
			case "89000000000160": return NIGERIA;
			case "ug": return UGANDA;
			case "uganda" : return UGANDA;
			case "89000000000227": return UGANDA;
			case "id": return INDONESIA;
			case "indonesia" : return INDONESIA;
			case "89000000000102": return INDONESIA;
			case "mw": return MALAWI;
			case "malawi" : return MALAWI;
			case "89000000000131": return MALAWI;
			case "za": return SOUTH_AFRICA;
			case "south_africa" :
      case "south africa" : return SOUTH_AFRICA;
			case "89000000000202": return SOUTH_AFRICA;
			case "ph": return PHILIPPINES;
			case "philippines" :
			case "89000000000173":
			case "the_philippines" :
			case "the philippines": return PHILIPPINES ;
			case "lb": return LEBANON;
			case "lebanon" : return LEBANON;
			case "89000000000121": return LEBANON;
				case "pe": return PERU;
				case "peru" : return PERU;
				case "89000000000172": return PERU;
			case "es": return SPAIN;
			case "spain" : return SPAIN;
			case "89000000000205": return SPAIN;
			case "us": return USA;
			case "usa": return USA;
			case "united states" : return USA;
			case "89000000000231": return USA;
			case "gb": return UK;
			case "uk": return UK;
			case "united kingdom":return UK;
			case "89000000000230": return UK;
			case "mx": return MEXICO;
			case "mexico": return MEXICO;
			case "89000000000142": return MEXICO;
		}
		return _OTHER;
	}
	
  /**
   * Debug form such as "#<ClientCountry KENYA>", which fromKey does not parse; use toKey for
   * stored values.
   */
  @Override
  public String toString() { 
		return "#<" + getClass().getSimpleName() + " " + name() + ">";
	}
}

// ClientCountry
