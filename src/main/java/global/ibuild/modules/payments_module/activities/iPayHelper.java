/*
 * Checks a card-payment detail array, fills in defaults, signs the fields and starts
 * IPayCardDepositActivity with a ready checkout URL. If a check fails it shows a short toast and
 * stops. launchCard works in a fixed order: validate, default, hash, encode, build the URL, start
 * the activity. The hash therefore covers the same oid, inv, crl and curr values that go into the
 * URL, and the callback is hashed before it is URL-encoded. launchWizard instead starts the iPay
 * checkout library's PaymentActivity with fixed literal extras and takes nothing from the caller
 * except the Activity.
 */
package global.ibuild.modules.payments_module.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.ipay.iPaycheckout.PaymentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import utils.Validation;

public class iPayHelper {

    public enum Channel{

        mpesa,
        airtelmoney
    }

    /**
     * Reads fixed positions 0 to 16 of detailsArray, so it needs at least 17 entries. Position 2
     * feeds both oid and inv. Each check below returns early after a toast, so no activity is
     * started unless every check passes.
     */
    public static void launchCard(Activity context, String detailsArray[]){

        if (!Validation.dataLength(context, detailsArray)){
            Toast.makeText(context, " missing values...", Toast.LENGTH_SHORT).show();
            return;
        }
        String live 	 = detailsArray[0];
        String mer 	 = detailsArray[1];
        String oid 	 = detailsArray[2];
        String inv 	 = detailsArray[2];
        String ttl 	 = detailsArray[3];
        String tel 	 = detailsArray[4];
        String eml 	 = detailsArray[5];
        String vid 	 = detailsArray[6];
        String curr 	 = detailsArray[7];
        String p1 	 = detailsArray[13];
        String p2 	 = detailsArray[14];
        String p3 	 = detailsArray[15];
        String p4 	 = detailsArray[16];
        String chnl 	 = detailsArray[10];
        String cbk 	 = detailsArray[11];
        String cst 	 = detailsArray[8];
        String crl 	 = detailsArray[9];
        String hsk 	 = detailsArray[12];

        if(!Validation.amountValidation(ttl)){
            Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Validation.currValidation(curr)){
            Toast.makeText(context, "Invalid currency", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Upper-casing happens before hashing, so a lower-case code that passes currValidation
            // is both signed and sent upper-cased.
            curr = curr.toUpperCase();
        }

        // A null or blank crl becomes "0", and that value is both hashed and placed in the URL.
        if(crl == null || crl.toString().trim().isEmpty() || (crl.toString().trim()).equals(null)){crl = String.valueOf(0);}

        if(!Validation.vidValidation(vid)){
            Toast.makeText(context, "Invalid vendor", Toast.LENGTH_SHORT).show();
            return;
        }

        // The callback URL is required. The literal text "null" counts as missing here too, since
        // such values can arrive from string conversion of absent fields.
        if(cbk == null || cbk.toString().trim().isEmpty() || (cbk.toString().trim()).equals("null")){
            Toast.makeText(context, "Invalid callback url", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Validation.hashkeyValidation(hsk)){
            Toast.makeText(context, "Invalid security key", Toast.LENGTH_SHORT).show();
            return;
        }


        if(mer == null || mer.toString().trim().equals("")){mer="";} else {if(mer.toString().trim().equals("null")){mer="";}}

        // With no order id, one is generated from vid and hsk, and inv is set to the same value,
        // so the hash and the URL carry one id for both fields.
        if (oid == null || oid.toString().trim().equals("") || (oid.toString().trim()).equals(null)) {
            oid = Validation.orderID(vid, hsk);
            inv = oid;
        }

        // This concatenation order is the signing order: reordering or adding a field changes hsh
        // for the same payment. cbk is still unencoded at this point.
        String datastring = live + oid + inv + ttl + tel + eml + vid + curr + p1 + p2 + p3 + p4 + cbk + cst
                + crl;

        // Validation.hashing receives the joined fields, hsk and the algorithm name HmacSHA1. Its
        // result goes into the hsh query parameter.
        String hsh = Validation.hashing(datastring, hsk, "HmacSHA1");


        try {
            // Encoding comes after hashing, so the signature is over the plain callback while the
            // query string carries its escaped form.
            cbk = URLEncoder.encode(cbk,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            cbk = null;
        }

        String url = "https://payments.ipayafrica.com/v3/ke?live="          + live +
                "&mm=1&mb=1&dc=1&cc=1&mer=ipay&mpesa=0&airtel=0&equity=0&creditcard=1&elipa=0&debitcard=0" +
                "&oid="  + oid +
                "&inv="  + inv +
                "&ttl="  + ttl +
                "&tel="  + tel +
                "&eml="  + eml +
                "&vid="  + vid +
                "&p1="   + p1 +
                "&p2="   + p2 +
                "&p3="   + p3 +
                "&p4="   + p4 +
                "&crl="  + crl +
                "&cbk="  + cbk +
                "&cst="  + cst +
                "&curr=" + curr +
                "&hsh="  + hsh;

        // The deposit activity gets the full signed URL, plus oid, amount and currency as separate
        // extras.
        Intent i = new Intent(context, IPayCardDepositActivity.class);
        i.putExtra("url",url);
        i.putExtra("oid",oid);
        i.putExtra("amount",ttl);
        i.putExtra("curr",curr);
        context.startActivity(i);
    }


    /**
     * Every extra is a fixed literal, so this checkout starts with the same vendor, key, amount
     * "1" in KES and contact details whatever the caller's state.
     */
    public static void launchWizard(final Activity context){

        Intent intent = new Intent( context,com.ipay.iPaycheckout.PaymentActivity.class);
        intent.putExtra("live","1");
        intent.putExtra("mer","");                  //(MERCHANT)
        intent.putExtra("oid","");                  //(ORDER ID)
        intent.putExtra("vid","demo");              //(VENDOR ID)
        intent.putExtra("cbk","http://example.com/callback");
        intent.putExtra("key","demoCHANGED");       //(HASH KEY)
        intent.putExtra("amount","1");
        intent.putExtra("autopay","1");
        intent.putExtra("p1","");
        intent.putExtra("p2","");
        intent.putExtra("p3","");
        intent.putExtra("p4","");
        intent.putExtra("currency","KES");
        intent.putExtra("cst","1");
        intent.putExtra("crl","0");

        intent.putExtra("phone", "0700000000");    //(USER PHONE NUMBER)
        intent.putExtra("email", "example@example.com");

        intent.putExtra("mpesa_status",     "1");
        intent.putExtra("mbonga_status",    "1");
        intent.putExtra("airtel_status",    "1");
        intent.putExtra("easy_status",      "1");
        intent.putExtra("visa_status",      "");
        context.startActivity(intent);

    }

}
