package global.ibuild.libraries.enums;

/**
 * Options when Defining a User
 */
public enum UserType
{
    /**
     * Constant names are lowercase, so name() yields strings like "super_admin" as they stand.
     */
    customer, lender, supplier, architect, contractor, worker, super_admin
}
