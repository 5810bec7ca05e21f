/*
 * Keeps the module's local data in one SQLite database: a supplier cart keyed by SKU and hardware,
 * queued photo uploads, notifications, cached quotations and their product lines, per-hardware
 * product sessions, and recently used products and options. Callers get the shared object from
 * instance, and each method opens writableDatabase, runs its statements or query, then closes it
 * through SQLiteHelper.close before returning. Tables are declared in onCreate through the
 * createTable extension, and the getters read columns by position, so they rely on the column
 * order given there. Composite primary keys combined with replace or CONFLICT_IGNORE decide
 * whether a write adds a row or overwrites one.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import global.ibuild.libraries.enums.QuotationState
import global.ibuild.local_database.SQLiteHelper
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.POJOs.Alert
import global.ibuild.modules.fundimjanja.POJOs.Bill
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.ID

import java.util.Date

import org.json.JSONObject

/**
 * Opens the database named fundimjanja at version 12; a device holding a lower version runs
 * onUpgrade when the database is first opened.
 */
class Db (context: Context): SQLiteHelper(context, "fundimjanja", null, 12) {

    companion object {
        const val SUPPLIER_CART = "Supplier_Cart"
        private var db: Db? = null
        /**
         * Creates the Db on the first call and hands back that same object on later calls, so only
         * the context from the first call is used.
         */
        fun instance (context: Context): Db {
            if (db == null) db = Db(context)
            return db!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {

        // Column order fixes the cursor indices that the getters use: id 0, title 1, desc 2, count
        // 3, time 4, type 5, identity 6.
        db.createTable("notifications", arrayOf("id"),
                "id" to "TEXT",
                "title" to "TEXT",
                "desc" to "TEXT",
                "count" to "INTEGER",
                "time" to "INTEGER",
                "type" to "TEXT",
                "identity" to "TEXT"
        )

        db.createTable("recent_products", arrayOf("product_id"),
                "product_id" to "INTEGER",
                "name" to "TEXT",
                "category" to "TEXT",
                "unit" to "TEXT",
                "time" to "TEXT",
                "units" to "TEXT"
        )
        db.createTable("recent_options", arrayOf("id"),
                "id" to "INTEGER",
                "time" to "INTEGER",
                "raw" to "TEXT"
         )
        // Column positions read by the quote getters: id 0, username 1, hardware 2, location 3,
        // products 4, distance 5, type 6, date 7, state 8, uid 9.
        db.createTable("quotes", arrayOf("id"),
                "id" to "TEXT",
                "username" to "TEXT",
                "hardware" to "TEXT",
                "location" to "TEXT",
                "products" to "INTEGER",
                "distance" to "DOUBLE",
                "type" to "INTEGER",
                "date" to "INTEGER",
                "state" to "TEXT",
                "uid" to "TEXT"
        )
        // The key (product_id, id) gives each product one row per quotation, so replacing the same
        // product in the same quotation overwrites its row.
        db.createTable("quote_products", arrayOf("product_id", "id"),
        "id" to "TEXT",
        "product_id" to "INTEGER",
        "name" to "TEXT",
        "qty" to "INTEGER",
        "unit" to "TEXT"
        )

        db.createTable("sessions", arrayOf("product_id", "id"),
                "id" to "INTEGER",
                "product_id" to "INTEGER",
                "name" to "TEXT",
                "category" to "TEXT",
                "unit" to "TEXT"
        )

        db.createTable("uploadPhotos", arrayOf("item_id" , "target_id", "path"),
                "item_id" to "TEXT",
                "target_id" to "TEXT",
                "path" to "TEXT",
                "annotations" to "TEXT",
                "target_type" to "TEXT"
        )

        // The key (sku_id, hardware_id) lets addToCart see an existing line through a failed
        // insert; cursor positions are sku_id 0, hardware_id 1, qty 2, payload 3.
        db.createTable(SUPPLIER_CART, arrayOf("sku_id" , "hardware_id"),
                "sku_id" to "INTEGER",
                "hardware_id" to "INTEGER",
                "qty" to "DOUBLE",
                "payload" to "TEXT"
        )



    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // notifications is not dropped here and onCreate uses IF NOT EXISTS, so notification rows
        // outlive an upgrade while every other table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS quote_products")
        db.execSQL("DROP TABLE IF EXISTS  sessions")
        db.execSQL("DROP TABLE IF EXISTS  quotes")
        db.execSQL("DROP TABLE IF EXISTS  recent_products")
        db.execSQL("DROP TABLE IF EXISTS  uploadPhotos")
        db.execSQL("DROP TABLE IF EXISTS  ${SUPPLIER_CART}")
        db.execSQL("DROP TABLE IF EXISTS  recent_options")
        onCreate(db)
    }




    /**
     * Adds one unit of a SKU for a hardware; if any argument is null the call writes nothing.
     */
    fun addToCart(sku_id: Long?, hardware_id:Long?, payload: String?) {
        if (sku_id == null || hardware_id == null|| payload == null ) return
        val db = writableDatabase
        val cv = ContentValues()
        cv.put("sku_id", sku_id)
        cv.put("hardware_id", hardware_id)
        cv.put("payload", payload)
        cv.put("qty", 1.0)

        // Row already in the cart: bump its quantity instead
        val result = db.insertWithOnConflict(SUPPLIER_CART, null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        // insertWithOnConflict returns -1 when the key already exists; the existing qty then goes
        // up by one and the stored payload stays as it was. Example: the first call stores qty
        // 1.0, a second call for the same pair makes it 2.0.
        if (result== -1L){
            db.execSQL("UPDATE $SUPPLIER_CART SET qty = (qty + 1) WHERE sku_id = $sku_id AND hardware_id = $hardware_id")
        }

        SQLiteHelper.close(db)
    }

    fun removeFromCart(sku_id: Long?, hardware_id:Long?) {
        if (sku_id == null || hardware_id == null) return
        val db = writableDatabase
        // Decrements first and deletes only below zero. Example: qty 1 becomes 0 and the row
        // stays, but getCart skips it because it filters on qty > 0; a further call makes it -1
        // and the row is removed.
        db.execSQL("UPDATE $SUPPLIER_CART SET qty = (qty - 1) WHERE sku_id = $sku_id AND hardware_id = $hardware_id")
        db.execSQL("DELETE FROM $SUPPLIER_CART WHERE sku_id = $sku_id AND hardware_id = $hardware_id AND qty < 0")

        SQLiteHelper.close(db)
    }

    fun updateCartQty(sku_id: Long?, hardware_id: Long?, qty: Double) {
        if (sku_id == null || hardware_id == null) return
        val db = writableDatabase
        // The value is quoted as text, but a column declared DOUBLE has REAL affinity in SQLite,
        // so a numeric string such as '2.5' is stored as a number.
        db.execSQL("UPDATE $SUPPLIER_CART SET qty = '$qty' WHERE sku_id = $sku_id AND hardware_id = $hardware_id")

        SQLiteHelper.close(db)

    }


    /**
     * Removes every cart line for the hardware, whatever its quantity.
     */
    fun clearCart(hardware_id: Long) {
        val db = writableDatabase
        db.execSQL("DELETE FROM $SUPPLIER_CART WHERE hardware_id = $hardware_id")
        SQLiteHelper.close(db)
    }

    fun getCart(hardware_id: Long): MutableList<ProductSku> {
        val skus: MutableList<ProductSku> = mutableListOf()
        val db = writableDatabase
        // Rows with qty 0 or less are left out, which hides lines that removeFromCart has brought
        // down to zero.
        val c = db.rawQuery("select * from $SUPPLIER_CART where hardware_id = '${hardware_id}' AND qty > 0", null)
        if (c.moveToFirst()) {
            do {
                // The stored payload JSON gets hardware_id and qty from their columns before
                // parsing, so the cart's count replaces any qty inside the payload.
                val json = JSONObject(c.getString(3))
                json.put("hardware_id", c.getLong(1))
                json.put("qty", c.getDouble(2))
                skus.add(ProductSku.fromJson(json))
            } while (c.moveToNext())
        }
        SQLiteHelper.close(db)
        return skus
    }


    fun getSku(hardware_id: Long, sku_id: Long?): ProductSku? {
        var sku: ProductSku? = null
        val db = writableDatabase
        // No qty filter here, so a line at zero is still returned. The key allows at most one
        // match, and the loop keeps the last row read; with no row the result is null.
        val c = db.rawQuery("select * from $SUPPLIER_CART where hardware_id = '${hardware_id}' AND sku_id = '$sku_id'", null)
        if (c.moveToFirst()) {
            do {
                val json = JSONObject(c.getString(3))
                json.put("hardware_id", c.getLong(1))
                json.put("qty", c.getDouble(2))
                sku = ProductSku.fromJson(json)
            } while (c.moveToNext())
        }
        SQLiteHelper.close(db)
        return sku
    }


    /**
     * The key (item_id, target_id, path) makes a repeat call for the same photo overwrite its
     * annotations and target_type.
     */
    fun addUpload (item_id:String, target_id: String, target_type: String, path:String, annotations: String ) {
        val db = writableDatabase
            val cv = ContentValues()
            cv.put("item_id", item_id)
            cv.put("target_id", target_id)
            cv.put("path", path)
            cv.put("annotations", annotations)
            cv.put("target_type", target_type)
            db.replace("uploadPhotos", null, cv)
        SQLiteHelper.close(db)
    }

    /**
     * Returns an insertion-ordered map from photo path to (name, value) pairs, with target_id
     * exposed under the name target_primary_key.
     */
    fun getUploads (item_id: String): Map<String, List<Pair<String, String>>> {
        val db = writableDatabase
        val uploads: MutableMap<String, List<Pair<String, String>>> = LinkedHashMap()
        val c = db.rawQuery("select * from uploadPhotos where item_id = ? ", arrayOf(item_id))
        if (c.moveToFirst()) {
            do {
                // Entries are keyed by path alone, so if one item has the same path under two
                // target_ids, the row read later replaces the earlier entry.
                uploads[c.get("path")] = listOf("annotations" to c.get("annotations"), "target_type" to c.get("target_type"), "target_primary_key"  to c.get("target_id"))
            } while (c.moveToNext())
        }
        SQLiteHelper.close(db)
        return uploads

    }

    fun deletePhoto(item_id: String, path: String) {
        val db = writableDatabase
        // Both values are passed as bound arguments, so paths containing quotes need no escaping.
        db.execSQL("delete from uploadPhotos where item_id = ? and path = ?", arrayOf(item_id, path))
        SQLiteHelper.close(db)
    }

    /**
     * Replaces any notification with the same id; the Int type goes into a TEXT column, which the
     * getters compare against a quoted number.
     */
    fun addNotification(id: String, title: String, desc: String, count: Int, time: Long, type: Int, identity: String? = "") {
        val db = writableDatabase
        val cv = ContentValues()
        cv.put("id", id)
        cv.put("title", title)
        cv.put("desc", desc)
        cv.put("count", count)
        cv.put("time", time)
        cv.put("type", type)
        cv.put("identity", identity)
        db.replace("notifications", null, cv)
        SQLiteHelper.close(db)
    }

    /**
     * count = '0' selects only notifications whose count is zero, newest first.
     */
    fun getUnseenNotifications(type: Int): List<Alert> {
        val db = writableDatabase
        val notifications = ArrayList<Alert>()
        val c = db.rawQuery("select * from notifications where type = '$type' and count = '0' order by time desc", null)
        if (c.moveToFirst())
            do {
                // Passes id, time, title, desc, type and count to Alert in that column order: 0,
                // 4, 1, 2, 5, 3.
                notifications.add(Alert(
                        c.getString(0), c.getLong(4), c.getString(1), c.getString(2), c.getInt(5), c.getInt(3)
                ))

            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return notifications
    }

    /**
     * key goes into the SQL as a column name while value is bound, so this can delete by any
     * column, with id used by default.
     */
    fun deleteNotification(value: String, key: String? = "id") {
        val db = writableDatabase
        db.execSQL("delete from notifications where $key = ?", arrayOf(value))
        SQLiteHelper.close(db)
    }

    /**
     * Removes every notification of the given type in one statement.
     */
    fun deleteNotification(type: Int) {
        val db = writableDatabase
        db.execSQL("delete from notifications where type = '$type'")
        SQLiteHelper.close(db)
    }

    /**
     * Same mapping as getUnseenNotifications but with no count filter, so seen and unseen
     * notifications of the type are both returned.
     */
    fun getNotifications(type: Int): List<Alert> {
        val db = writableDatabase
        val notifications = ArrayList<Alert>()
        val c = db.rawQuery("select * from notifications where type = '$type' order by time desc", null)
        if (c.moveToFirst())
            do {
                notifications.add(Alert(
                        c.getString(0), c.getLong(4), c.getString(1), c.getString(2), c.getInt(5), c.getInt(3)
                ))

            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return notifications
    }

    /**
     * Writes one quote_products row per bill under the quotation id; a bill whose product is null
     * stores nulls for product_id, name and unit.
     */
    fun addBills(id: ID.SupplierQuotation , quotes: Collection<Bill>) {
        val db = writableDatabase

        quotes.forEach {
            val cv = ContentValues()
            cv.put("id", id.`val`())
            cv.put("product_id", it.product?.product_id?.`val`())
            cv.put("name", it.product?.name)
            cv.put("qty", it.quantity)
            cv.put("unit", it.product?.unit)
            db.replace("quote_products", null, cv)
        }
        SQLiteHelper.close(db)
    }

    /**
     * Lookups interpolate the ID's string form while addBills stores id.val(), so rows are found
     * only when those two match. Each Bill is rebuilt with a null category, 0.0 as its second
     * argument and qty read as a double.
     */
    fun getBills(id: ID.SupplierQuotation?): List<Bill> {
        val db = writableDatabase
        val bills = ArrayList<Bill>()
        val c = db.rawQuery("select * from quote_products where id = '$id'", null)
        if (c.moveToFirst())
            do {
                bills.add(Bill(Product(ID.SupplierModuleProduct.wrap(c.getLong(1)), c.getString(2), null, c.getString(4)), 0.0, c.getDouble(3)))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return bills
    }


    /**
     * One sessions row per product under the hardware id; the (product_id, id) key makes a product
     * appear at most once per hardware.
     */
    fun addSession(id: ID.Hardware , quotes: Collection<Product>) {
        val db = writableDatabase

        quotes.forEach {
            val cv = ContentValues()
            cv.put("id", id.`val`())
            cv.put("product_id", it.product_id?.`val`())
            cv.put("name", it.name)
            cv.put("category", it.category)
            cv.put("unit", it.unit)
            db.replace("sessions", null, cv)
        }
        SQLiteHelper.close(db)
    }

    /**
     * Deletes all session rows for the hardware, matching on the ID's string form.
     */
    fun clearSession(id : ID.Hardware) {
        val db = writableDatabase
        db.execSQL("delete from sessions where id = '$id'")
        SQLiteHelper.close(db)
    }

    /**
     * Rebuilds products from columns 1 to 4: product_id, name, category and unit.
     */
    fun getSession(id : ID.Hardware): List<Product> {
        val db = writableDatabase
        val products = ArrayList<Product>()
        val c = db.rawQuery("select * from sessions where id = '$id'", null)
        if (c.moveToFirst())
            do {
                products.add(Product(ID.SupplierModuleProduct.wrap(c.getLong(1)), c.getString(2), c.getString(3), c.getString(4)))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return products
    }

    /**
     * Stores one row per quotation, replaced by id; products keeps only the list size, date is
     * stored in milliseconds and state is stored as its key string.
     */
    fun addQuotation(vararg quotes: Quotation) {
        val db = writableDatabase
        quotes.forEach {
            val cv = ContentValues()
            cv.put("id", it.id?.`val`())
            cv.put("username", it.username)
            cv.put("hardware", it.hardware)
            cv.put("location", it.location)
            cv.put("products", it.products.size)
            cv.put("distance", it.distance)
            cv.put("type", it.type)
            cv.put("date", it.date?.time)
            cv.put("state", it.state?.toKey())
            cv.put("uid", it.uid?.`val`())

            db.replace("quotes", null, cv)

        }
        SQLiteHelper.close(db)
    }

    /**
     * Unlike getQuotes, uid is not read here, so the returned quotation has no uid set; with no
     * matching row the result is null.
     */
    fun getQuote(id : ID.SupplierQuotation?): Quotation? {
        val db = writableDatabase
        var quotation: Quotation? = null
        val c = db.rawQuery("select * from quotes where id = '$id'", null)
        if (c.moveToFirst())
            do {
                quotation = Quotation(ID.SupplierQuotation.wrap(c.getLong(0)), username = c.getString(1), hardware = c.getString(2), location = c.getString(3), distance = c.getFloat(5), type = c.getInt(6), date = Date(c.getLong(7)), state = QuotationState.get(c.getString(8)))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return quotation
    }

    /**
     * Returns quotations in the given state, newest date first, each with uid wrapped from column
     * 9.
     */
    fun getQuotes(state: QuotationState): List<Quotation> {
        val db = writableDatabase
        val quotes = ArrayList<Quotation>()
        val c = db.rawQuery("select * from quotes where state = '${state.toKey()}' order by date DESC", null)
        if (c.moveToFirst())
            do {
                quotes.add(Quotation(ID.SupplierQuotation.wrap(c.getLong(0)), username = c.getString(1), hardware = c.getString(2), location = c.getString(3), distance = c.getFloat(5), type = c.getInt(6), date = Date(c.getLong(7)), state = QuotationState.get(c.getString(8)), uid = ID.User.wrap(c.getLong(9))))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return quotes
    }

    fun getUnotifiedRFQs(state: QuotationState): List<Quotation> {
        val db = writableDatabase
        val quotes = ArrayList<Quotation>()
        // The subquery drops any quotation whose id already appears as a notification id, so
        // storing a notification under a quote's id marks that RFQ as notified.
        val c = db.rawQuery("select * from quotes where state = '${state.toKey()}' and type = '${InboxAdapter.TYPE_RFQ}' and id not in (select id from notifications) order by date DESC", null)
        if (c.moveToFirst())
            do {
                quotes.add(Quotation(ID.SupplierQuotation.wrap(c.getLong(0)), username = c.getString(1), hardware = c.getString(2), location = c.getString(3), distance = c.getFloat(5), type = c.getInt(6), date = Date(c.getLong(7)), state = QuotationState.get(c.getString(8))))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return quotes
    }

    /**
     * Replacing on product_id keeps one row per product and refreshes its time, so the most
     * recently added products sort first.
     */
    fun addRecentProduct(vararg products: Product) {
        val db = writableDatabase
        products.forEach {
            val cv = ContentValues()
            cv.put("product_id", it.product_id?.`val`())
            cv.put("name", it.name)
            cv.put("category", it.category)
            cv.put("unit", it.unit)
            cv.put("time", System.currentTimeMillis())
            // Only the unit values are kept, joined with '@'; the map keys are lost and an empty
            // or null map leaves the column null.
            if (it.units != null  && it.units!!.isNotEmpty())
                cv.put("units", it.units?.values?.joinToString("@"))
            db.replace("recent_products", null, cv)
        }
        SQLiteHelper.close(db)
    }

    /**
     * Keeps the option's raw JSON as text, replaced by id and stamped with the current time.
     */
    fun addRecentOption(vararg products: ProductOption) {
        val db = writableDatabase
        products.forEach {
            val cv = ContentValues()
            cv.put("id", it.id?.`val`())
            cv.put("raw", it.raw.toString())
            cv.put("time", System.currentTimeMillis())
            db.replace("recent_options", null, cv)
        }
        SQLiteHelper.close(db)
    }

    fun getRecentOptions(): List<ProductOption> {
        val db = writableDatabase
        val products = ArrayList<ProductOption>()
        // Returns at most the six most recently stored options, each parsed back from the raw
        // column (index 2).
        val c = db.rawQuery("select * from recent_options order by time DESC limit 6", null)
        if (c.moveToFirst())
            do {
                products.add(ProductOption.fromJson(JSON(c.getString(2))))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return products
    }

    fun getRecentProducts(): List<Product> {
        val db = writableDatabase
        val products = ArrayList<Product>()
        // At most six products, newest first.
        val c = db.rawQuery("select * from recent_products order by time DESC limit 6", null)
        if (c.moveToFirst())
            do {
                val string = c.getString(5)
                val units: MutableMap<String, String> = LinkedHashMap()
                if (string != null) try {
                    // Rebuilds the units map with each value as its own key. Example: 'kg@bag'
                    // becomes {kg=kg, bag=bag}; a null column gives an empty map.
                    string.split("@").forEach {
                        units[it] = it
                    }
                } catch (error: IllegalArgumentException) {}
                products.add(Product(ID.SupplierModuleProduct.wrap(c.getLong(0)), c.getString(1), c.getString(2), c.getString(3), units))
            } while (c.moveToNext())
        SQLiteHelper.close(db)
        return products
    }

    /**
     * Builds and runs a CREATE TABLE IF NOT EXISTS statement with the listed columns in order,
     * followed by a primary key over the names in p. Example: name t, p = [a, b] and one column a
     * TEXT give "CREATE TABLE IF NOT EXISTS t (a TEXT, PRIMARY KEY(a,b ));".
     */
    fun SQLiteDatabase.createTable(name: String, p: Array<String>, vararg columns: Pair<String, String>) {
        var s = "CREATE TABLE IF NOT EXISTS $name ("
        columns.forEach {
            // Every column ends with a comma, which the PRIMARY KEY clause appended next makes
            // valid.
            s = s.plus("${it.component1()} ${it.component2()},")
        }
        s = s.plus(" PRIMARY KEY(")
        (0 until p.size).forEach {x ->
            s = s.plus(
                    if (x != p.lastIndex) "${p[x]}," else "${p[x]} ));"
            )
        }
        execSQL(s)
    }
}
