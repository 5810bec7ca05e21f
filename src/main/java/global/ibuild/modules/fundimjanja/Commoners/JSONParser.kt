package global.ibuild.modules.fundimjanja.Commoners

/**
 * Kept by the search screens for parsing their answers; they parse with Utils and the models'
 * fromJson, so this holds nothing yet.
 */
class JSONParser
