package global.ibuild.modules.fundimjanja.Activities

internal object LoginActivityHandleAuthErrorStripCom: Function1<String, String> {
    override fun invoke(email: String): String {
        return email.replace(".com", "")
    }
}
