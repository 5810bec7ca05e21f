/*
 * Lists payment gateways, each holding a fixed lowercase key that getKey returns.
 */
package global.ibuild.libraries.enums;

public enum GateWay {

  MPESA("mpesa"),
  JENGAPAY("jengapay"),
  FLUTTERWAVE("flutterwave"),
  AIRTEL("airtel"),
  IPAY("ipay");

  private String key;

  GateWay( String keyToSet ) {
    key = keyToSet;
  }

  public String getKey() {
    return key;
  }

}
