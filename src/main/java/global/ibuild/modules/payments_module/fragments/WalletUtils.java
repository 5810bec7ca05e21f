/*
 * Works out which identity a wallet screen acts for and cuts a wallet list down to the ones the
 * session should see. ensureId and filterWallets both split user types the same way: worker,
 * customer and supplier count as individual users, and every other type counts as a business.
 * filterWallets reads the logged-in user's type, country, user ID and business ID from the
 * SessionManager. It then chooses between type-based and owner-based selection, keeps the matching
 * wallets and sorts them.
 */
package global.ibuild.modules.payments_module.fragments;

import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.WalletType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.WalletModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class WalletUtils {
    /**
     * When the session is registering another user, the UserX getters decide both the type check
     * and the returned ID; otherwise the logged-in user's values do. For example, a supplier
     * logged in for itself gets getUserId(), while any non-individual type gets
     * getBusinessLoggedInId().
     */
    public static ID ensureId(SessionManager sm) {
        if (sm.isRegisteringAnotherUser())
            return sm.getUserTypeUserX() == AppConfig.worker ||
                    sm.getUserTypeUserX() == AppConfig.customer ||
                    sm.getUserTypeUserX() == AppConfig.supplier ?
                    sm.getUserIdUserX() :
                    sm.getBusinessXCurrentlyLoggedIn_ID();
        else
            return sm.getUserTypeCurrentlyLoggedIn() == AppConfig.worker ||
                    sm.getUserTypeCurrentlyLoggedIn() == AppConfig.customer ||
                    sm.getUserTypeCurrentlyLoggedIn() == AppConfig.supplier ?
                    sm.getUserId() :
                    sm.getBusinessLoggedInId();
    }

    public static List<WalletModel> filterWallets(SessionManager sm, List<WalletModel> wallets) {

        List<WalletModel> filteredList = new Vector<>();

        boolean isBusinessContext = ( sm.getUserTypeCurrentlyLoggedIn() != AppConfig.worker &&
                sm.getUserTypeCurrentlyLoggedIn() != AppConfig.customer &&
                sm.getUserTypeCurrentlyLoggedIn() != AppConfig.supplier);
        // Only suppliers get PERSONAL wallets in the type-based branch, because only they set this
        // flag.
        boolean isIndividualContext = sm.getUserTypeCurrentlyLoggedIn() == AppConfig.supplier;
        ID.User userID = sm.getUserId();
        // The country is looked up in SessionManager.session()'s user map, not through the sm
        // argument.
        ClientCountry countryID = ClientCountry.get(SessionManager.session().userMapGet(userID).getCountry_id());
        // This may be null, which is why the owner-based business check below tests it before use.
        ID.Business businessID = sm.getBusinessLoggedInId();

        // check user country is Funder monopoly
        boolean showLoanWallets = countryID.isMonopolyFunder() && anyWallets(wallets, WalletType.LOAN_TYPE_A,
                WalletType.DOWNPAYMENT_FOR_LOAN_TYPE_A,
                WalletType.CONTRACTOR_FOR_LOAN_TYPE_A,
                WalletType.SUPPLIER_FOR_LOAN_TYPE_A);

        // With showLoanWallets set, wallets are kept by type alone and owner IDs are ignored. A
        // customer, for instance, keeps LOAN_TYPE_A, DOWNPAYMENT_FOR_LOAN_TYPE_A and
        // SUPPLIER_FOR_LOAN_TYPE_A but drops BUSINESS and CONTRACTOR_FOR_LOAN_TYPE_A. Without the
        // flag, a wallet is kept only when its merchant or user ID matches the session.
        for (WalletModel w : wallets) {
            if (showLoanWallets) {
                if (w.getType() == WalletType.LOAN_TYPE_A ||
                        w.getType() == WalletType.DOWNPAYMENT_FOR_LOAN_TYPE_A ||
                        w.getType() == WalletType.SUPPLIER_FOR_LOAN_TYPE_A) {

                    // these loan wallets are only listed outside the business user level
                    if (!isBusinessContext)
                        filteredList.add(w);

                } else if (w.getType() == WalletType.CONTRACTOR_FOR_LOAN_TYPE_A &&
                        isBusinessContext) {
                    filteredList.add(w);
                } else if (w.getType() == WalletType.BUSINESS && isBusinessContext) {
                    filteredList.add(w);
                }
                else if (w.getType() == WalletType.PERSONAL && isIndividualContext) {
                    filteredList.add(w);
                }

            } else if (isBusinessContext && businessID != null && businessID.is(w.getMerchant_id())) {
                filteredList.add(w);
            } else if (!isBusinessContext && userID.is(w.getUser_id())) {
                filteredList.add(w);
            }
        }

        // Sorting uses WalletModel's own natural ordering.
        Collections.sort(filteredList);
        return filteredList;
    }

    // true if any wallet has one of the given types
    private static boolean anyWallets(List<WalletModel> wallets, WalletType... types) {
        // Returns on the first match; an empty wallet list or no types gives false.
        for (WalletModel w : wallets) {
            for (WalletType type : types) {
                if (w.getType() == type)
                    return true;
            }
        }
        return false;
    }
}
