/*
 * Holds one wallet statement entry built from a JSON object: amounts in a shared currency, sender
 * and receiver details, status, dates and a direction of money flow. The static fromJson fills
 * nearly every field through private setters, and callers read the result through the public
 * getters. The direction comes from the JSON "direction" value when that yields anything other
 * than UNKNOWN. Otherwise it is inferred from the raw transaction type text and the user type of
 * the logged-in session. Full sender and receiver names are not stored but assembled from the name
 * parts each time they are asked for.
 */
package global.ibuild.modules.payments_module.models;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.TransactionResourceType;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.StatementDirection;
import global.ibuild.libraries.enums.TransactionStatus;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;

import org.json.JSONObject;

/**
 * A single statement row shown as a DisplayableItem; instances are meant to be produced by
 * fromJson, which only a fresh no-argument instance goes through.
 */
public class Statement_List_Model implements DisplayableItem {
    private Long resourceId;
    /**
     * Used by fromJson, which then fills the fields one by one.
     */
    public Statement_List_Model() {}

    public Statement_List_Model(String id, String Title, String age, String groupName, String topicLink, String hashtag,
            String groupId, String adminId, String adminAvatar, String adminUsername, String adminDisplayName,
            String privacy, String Description, String membersCount, String isRequesting, String isAuthorized,
            String followersCount, String spinesCount, String imageUrl, String isFollowedByUser) {}

    private Currency currency;
    private CurrencyQuantity amount;
    private CurrencyQuantity transactionCharge;
    private ID.User userId;
    private ID payment_id;
    private String transaction_code;
    private ID.Wallet sender_wallet_id;
    private ID.User sender_user_id;
    private String sender_first_name;
    private String sender_middle_name;
    private String sender_last_name;
    private String sender_phone_no;
    private String type;

    /**
     * Starts as UNKNOWN so that fromJson can tell "no usable direction in the JSON" apart from an
     * explicit IN or OUT and fall back to inference.
     */
    private StatementDirection direction = StatementDirection.UNKNOWN ;

    public String getLocalized_transaction_direction() {
        return localized_transaction_direction;
    }

    private void setLocalized_transaction_direction(String localized_transaction_direction) {
        this.localized_transaction_direction = localized_transaction_direction;
    }

    private String localized_transaction_direction;

    public StatementDirection getDirection() {
        return direction;
    }

    /**
     * Maps null to UNKNOWN so getDirection never returns null after this setter runs. Overloads
     * are chosen by the argument's static type, so the enum constants passed in fromJson's
     * inference come here rather than to the Object variant.
     */
    private void setDirection(StatementDirection direction) {
        this.direction = (direction == null)?StatementDirection.UNKNOWN:direction;
    }
    /**
     * Accepts a raw JSON value: an enum is kept as is, a String is parsed with
     * StatementDirection.get, and null becomes UNKNOWN. Any other type, for example a number such
     * as 1, is reported and replaced by UNKNOWN, which then lets fromJson infer the direction.
     */
    private void setDirection(Object direction) {
        if(direction == null) {
            this.direction = StatementDirection.UNKNOWN;
        }else if(direction instanceof StatementDirection) {
            this.direction = (StatementDirection)direction;
        }else  if(direction instanceof String) {
            this.direction = StatementDirection.get((String) direction);
        }else{
            // The exception is created and passed to the handler together with the offending
            // value, not thrown. The next line then still assigns a direction.
            ExceptionHandler.handleAndContinue(new ClassCastException("Invalid direction: "+direction),direction);
            this.direction = StatementDirection.UNKNOWN;
        }
    }

    private String sender_business_name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Currency getCurrency() {
        return currency;
    }

    private void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CurrencyQuantity getAmount() {
        return amount;
    }

    private void setAmount(CurrencyQuantity amount) {
        this.amount = amount;
    }

    public CurrencyQuantity getTransactionCharge() {
        return transactionCharge;
    }

    private void setTransactionCharge(CurrencyQuantity transactionCharge) {
        this.transactionCharge = transactionCharge;
    }

    public CurrencyQuantity getBalance() {
        return balance;
    }

    private void setBalance(CurrencyQuantity balance) {
        this.balance = balance;
    }

    public CurrencyQuantity getBalanceQuantity() {
        return balanceQuantity;
    }

    private void setBalanceQuantity(CurrencyQuantity balanceQuantity) {
        this.balanceQuantity = balanceQuantity;
    }

    private CurrencyQuantity balance;

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    private String description;
    private CurrencyQuantity balanceQuantity;

    public ID.User getUserId() {
        return userId;
    }

    private void setUserId(ID.User userId) {
        this.userId = userId;
    }

    public ID getPaymentId() {
        return payment_id;
    }

    private void setPaymentId(ID payment_id) {
        this.payment_id = payment_id;
    }

    public String getTransactionCode() {
        return transaction_code;
    }

    private void setTransactionCode(String transaction_code) {
        this.transaction_code = transaction_code;
    }

    public ID.Wallet getSenderWalletId() {
        return sender_wallet_id;
    }

    private void setSenderWalletId(ID.Wallet sender_wallet_id) {
        this.sender_wallet_id = sender_wallet_id;
    }

    public ID.User getSenderUserId() {
        return sender_user_id;
    }

    private void setSenderUserId(ID.User sender_user_id) {
        this.sender_user_id = sender_user_id;
    }

    public String getSenderFirstName() {
        return sender_first_name;
    }

    private void setSenderFirstName(String sender_first_name) {
        this.sender_first_name = sender_first_name;
    }

    public String getSenderMiddleName() {
        return sender_middle_name;
    }

    private void setSenderMiddleName(String sender_middle_name) {
        this.sender_middle_name = sender_middle_name;
    }

    public String getSenderLastName() {
        return sender_last_name;
    }

    private void setSenderLastName(String sender_last_name) {
        this.sender_last_name = sender_last_name;
    }

    /**
     * A null middle name becomes an empty string, which leaves two spaces between the other parts;
     * the replace collapses them. For example, "Ann", null and "Lee" give "Ann  Lee", which
     * becomes "Ann Lee".
     */
    public String getSenderFullName() {
        return (sender_first_name+" " + (sender_middle_name==null?"":sender_middle_name)+" " + sender_last_name).replace("  ", " ");
    }

    public ID.Wallet getReceiverWalletId() {
        return receiver_wallet_id;
    }

    private void setReceiverWalletId(ID.Wallet receiver_wallet_id) {
        this.receiver_wallet_id = receiver_wallet_id;
    }

    public ID.User getReceiverUserId() {
        return receiver_user_id;
    }

    private void setReceiverUserId(ID.User receiver_user_id) {
        this.receiver_user_id = receiver_user_id;
    }

    public String getReceiverFirstName() {
        return receiver_first_name;
    }

    private void setReceiverFirstName(String receiver_first_name) {
        this.receiver_first_name = receiver_first_name;
    }

    public String getReceiverMiddleName() {
        return receiver_middle_name;
    }

    private void setReceiverMiddleName(String receiver_middle_name) {
        this.receiver_middle_name = receiver_middle_name;
    }

    public String getReceiverLastName() {
        return receiver_last_name;
    }

    private void setReceiverLastName(String receiver_last_name) {
        this.receiver_last_name = receiver_last_name;
    }

    /**
     * Built the same way as getSenderFullName, from the receiver name fields.
     */
    public String getReceiverFullName() {
        return (receiver_first_name + " " + (receiver_middle_name==null?"":receiver_middle_name) + " " + receiver_last_name ).replace("  ", " ");
    }

    public String getReceiver_phone_no() {
        return receiver_phone_no;
    }

    private void setReceiver_phone_no(String receiver_phone_no) {
        this.receiver_phone_no = receiver_phone_no;
    }

    public String getReceiverBusinessName() {
        return receiver_business_name;
    }

    private void setReceiverBusinessName(String receiver_business_name) {
        this.receiver_business_name = receiver_business_name;
    }

    public ID.Business getReceiverBusinessId() {
        return receiver_business_id;
    }

    private void setReceiverBusinessId(ID.Business receiver_business_id) {
        this.receiver_business_id = receiver_business_id;
    }

    public String getSenderBusinessName() {
        return sender_business_name;
    }

    private void setSenderBusinessName(String sender_business_name) {
        this.sender_business_name = sender_business_name;
    }

    public String getSender_phone_no() {
        return sender_phone_no;
    }

    private void setSender_phone_no(String sender_phone_no) {
        this.sender_phone_no = sender_phone_no;
    }

    public ID.Business getSenderBusinessId() {
        return sender_business_id;
    }

    private void setSenderBusinessId(ID.Business sender_business_id) {
        this.sender_business_id = sender_business_id;
    }

    public TransactionType getTransactionType() {
        return transaction_type;
    }

    public void setTransactionType(TransactionType transaction_type) {
        this.transaction_type = transaction_type;
    }

    public TransactionResourceType getTransactionResourceType() {
        return transactionResourceType;
    }

    public void setTransactionResourceType(TransactionResourceType transactionResourceType) {
        this.transactionResourceType = transactionResourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Boolean getIsSenderTypeBusiness() {
        return is_sender_type_business;
    }

    private void setIsSenderTypeBusiness(Boolean is_sender_type_business) {
        this.is_sender_type_business = is_sender_type_business;
    }

    public Boolean getIsSenderTypeUser() {
        return is_sender_type_user;
    }

    private void setIsSenderTypeUser(Boolean is_sender_type_user) {
        this.is_sender_type_user = is_sender_type_user;
    }

    public Boolean getIsReceiverTypeBusiness() {
        return is_receiver_type_business;
    }

    private void setIsReceiverTypeBusiness(Boolean is_receiver_type_business) {
        this.is_receiver_type_business = is_receiver_type_business;
    }

    public Boolean getIsReceiverTypeUser() {
        return is_receiver_type_user;
    }

    private void setIsReceiverTypeUser(Boolean is_receiver_type_user) {
        this.is_receiver_type_user = is_receiver_type_user;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public String getPaymentGateway() {
        return payment_gateway;
    }

    private void setPaymentGateway(String payment_gateway) {
        this.payment_gateway = payment_gateway;
    }

    public String getGatewayCode() {
        return gateway_code;
    }

    private void setGatewayCode(String gateway_code) {
        this.gateway_code = gateway_code;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    private void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    public ID.User getCreatedBy() {
        return created_by;
    }

    private void setCreatedBy(ID.User created_by) {
        this.created_by = created_by;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    private void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    private ID.Wallet receiver_wallet_id;
    private ID.User receiver_user_id;
    private String receiver_first_name;
    private String receiver_middle_name;
    private String receiver_last_name;
    private String receiverFullName;
    private String receiver_phone_no;
    private String receiver_business_name;
    private ID.Business receiver_business_id;
    private TransactionType transaction_type;
    private TransactionResourceType transactionResourceType;
    private ID.Business sender_business_id;
    /**
     * fromJson passes false as the fallback for each of these flags, so after parsing they hold
     * false rather than null when the keys are absent.
     */
    private Boolean is_sender_type_business , is_sender_type_user , is_receiver_type_business ,is_receiver_type_user ;
    private TransactionStatus status;
    private String gateway_code;

    private String payment_gateway;
    private Date created_at;
    private ID.User created_by;
    private Date transactionDate;
    private String senderFullName;

    /**
     * Builds a fresh model by reading each key through the Utils helpers. The session is used only
     * when the direction has to be inferred. The order of steps matters in two places. The
     * currency must be read before the amount, balance and commission, which are all tied to it.
     * setType must run before the direction inference, because the inference reads getType().
     */
    public static Statement_List_Model fromJson(JSONObject dataJson,SessionManager session){
        Statement_List_Model statementListModel = new Statement_List_Model();
        statementListModel.setPaymentId(ID.wrapGeneric(Utils.getLong(dataJson,"payment_id")));
        // Stores the code as text whatever its JSON type, so a numeric code such as 12345 becomes
        // "12345".
        statementListModel.setTransactionCode(Utils.getObject(dataJson,"transaction_code").toString());
        statementListModel.setSenderWalletId(ID.Wallet.wrap(Utils.getLong(dataJson,"sender_wallet_id")));
        statementListModel.setReceiverWalletId(ID.Wallet.wrap(Utils.getLong(dataJson,"receiver_wallet_id")));

        statementListModel.setTransactionType(TransactionType.get(Utils.getString(dataJson,"transaction_type")));
        statementListModel.setTransactionResourceType(TransactionResourceType.get(Utils.getString(dataJson,"resource_type")));
        statementListModel.setResourceId(Utils.getLong(dataJson,"resource_id"));
        // Read once and reused for the amount, balance and commission, so all three quantities
        // share one Currency object.
        Currency currency = Utils.getCurrency(dataJson,"currency");
        statementListModel.setLocalized_transaction_direction(Utils.getString(dataJson,"localized_transaction_direction"));
        statementListModel.setCurrency(currency);
        statementListModel.setAmount(Utils.getCurrencyQuantity(dataJson,"amount",currency,"canonical_amount"));
        // Status may arrive as an enum or as a string to parse. Any other type, or an absent key,
        // leaves status null because the new instance never sets it.
        Object status = Utils.getObject(dataJson, "status");
        if(status instanceof TransactionStatus) {
            statementListModel.setStatus((TransactionStatus) status);
        }else if(status instanceof String) {
            statementListModel.setStatus(TransactionStatus.get((String) status));
        }
        statementListModel.setPaymentGateway(Utils.getString(dataJson, "payment_gateway"));
        statementListModel.setGatewayCode(Utils.getObject(dataJson, "gateway_code").toString());
        // The transaction date and the creation date are both read from the same "created_at" key.
        statementListModel.setTransactionDate(Utils.getDate(dataJson, "created_at"));
        statementListModel.setCreatedAt(Utils.getDate(dataJson, "created_at"));
        statementListModel.setCreatedBy(Utils.getUserID(dataJson, "created_by"));
        statementListModel.setBalance(Utils.getCurrencyQuantity(dataJson,"balance",currency,"canonical_balance"));
        // Reads the same "balance" and "canonical_balance" keys as the line above. Here the helper
        // is given the JSON key "currency" and resolves the currency itself, instead of receiving
        // the Currency object parsed earlier.
        statementListModel.setBalanceQuantity(Utils.getCurrencyQuantity(dataJson,"balance","currency","canonical_balance"));
        statementListModel.setDescription(Utils.getString(dataJson,"transaction_description"));
        // Keeps the raw transaction_type string alongside the TransactionType parsed from it
        // above; the inference below matches on this raw string.
        statementListModel.setType(Utils.getString(dataJson,"transaction_type"));
        // Hands the raw JSON value to setDirection, which turns null, an unparsable type or an
        // unknown string into UNKNOWN, depending on StatementDirection.get.
        statementListModel.setDirection(Utils.getObject(dataJson, "direction"));
        // Inference runs only when no usable direction came from the JSON. The checks lowercase
        // the type, so "PAYMENT_FOR_COMPLETED_JOB" matches the job branch. Branch order matters:
        // the milestone test wins over the job and deposit tests. For example, a completed-job
        // payment viewed by a worker session becomes IN, and the same row viewed by a contractor
        // becomes OUT.
        if(statementListModel.getDirection() == StatementDirection.UNKNOWN){
            if(statementListModel.getType().toLowerCase().contains("payment_for_completed_milestone")){
                //milestone payments. They are in if the current user is a contractor
                if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor){
                    statementListModel.setDirection(global.ibuild.libraries.enums.StatementDirection.IN);
                }else {
                    statementListModel.setDirection(global.ibuild.libraries.enums.StatementDirection.OUT);
                }
            }else if(statementListModel.getType().toLowerCase().contains("payment_for_completed_job")){
                //job payments. They are in if the current user is a worker
                if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker){
                    statementListModel.setDirection(global.ibuild.libraries.enums.StatementDirection.IN);
                }else {
                    statementListModel.setDirection(global.ibuild.libraries.enums.StatementDirection.OUT);
                }
            }else if(statementListModel.getType().toLowerCase().contains("deposit")){
                statementListModel.setDirection(StatementDirection.IN);
            }else {
                // Every other type, such as a withdrawal or transfer, defaults to OUT.
                statementListModel.setDirection(global.ibuild.libraries.enums.StatementDirection.OUT);
            }
        }
        // Party details are read after the direction and play no part in deciding it.
        statementListModel.setSenderBusinessId(ID.Business.wrap(Utils.getLong(dataJson, "sender_business_id")));
        statementListModel.setSenderBusinessName(Utils.getString(dataJson, "sender_business_name"));
        statementListModel.setSenderFirstName(Utils.getString(dataJson, "sender_first_name"));
        statementListModel.setSenderMiddleName(Utils.getString(dataJson, "sender_middle_name"));
        statementListModel.setSender_phone_no(Utils.getString(dataJson, "sender_phone_no"));
        statementListModel.setSenderLastName(Utils.getString(dataJson, "sender_last_name"));
        statementListModel.setSenderUserId(ID.User.wrap(Utils.getLong(dataJson,"sender_user_id")));
        statementListModel.setReceiverBusinessId(ID.Business.wrap(Utils.getLong(dataJson, "receiver_business_id")));
        statementListModel.setReceiverBusinessName(Utils.getString(dataJson, "receiver_business_name"));
        statementListModel.setReceiverFirstName(Utils.getString(dataJson, "receiver_first_name"));
        statementListModel.setReceiverMiddleName(Utils.getString(dataJson, "receiver_middle_name"));
        statementListModel.setReceiverLastName(Utils.getString(dataJson, "receiver_last_name"));
        statementListModel.setReceiver_phone_no(Utils.getString(dataJson, "receiver_phone_no"));
        statementListModel.setReceiverUserId(ID.User.wrap(Utils.getLong(dataJson,"receiver_user_id")));

        statementListModel.setIsSenderTypeBusiness(Utils.getBoolean(dataJson,"is_sender_business",false));
        statementListModel.setIsSenderTypeUser(Utils.getBoolean(dataJson,"is_sender_user",false));
        statementListModel.setIsReceiverTypeBusiness(Utils.getBoolean(dataJson,"is_receiver_business",false));
        statementListModel.setIsReceiverTypeUser(Utils.getBoolean(dataJson,"is_receiver_user",false));

        // The JSON "commission" is stored as the transaction charge, in the same currency as the
        // amount.
        statementListModel.setTransactionCharge(Utils.getCurrencyQuantity(dataJson,"commission",currency,"canonical_commission"));
        return statementListModel;
    }

}
