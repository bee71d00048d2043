/*
 * Family relationship kinds, each carrying a human-readable label.
 */
package com.melmelor.models

enum class RELATIONTYPE(val value: String) {
    GREATGRANDFATHER("Great Grandfather"),
    GREATGRANDMOTHER("Great Grandmother"),
    GREATUNCLE("Great Uncle"),
    GRANDFATHER("Grandfather"),
    GRANDMOTHER("Grandmother"),
    GREATAUNT("Great Aunt"),
    AUNT("Aunt"),
    FATHER("Father"),
    MOTHER("Mother"),
    UNCLE("Uncle"),
    SISTER("Sister"),
    BROTHERINLAW("Brother in Law"),
    BROTHER("Brother"),
    SISTERINLAW("Sister in Law"),
    HUSBAND("Husband"),
    WIFE("Wife"),
    COUSINSWIFE("Cousins Wife"),
    COUSIN("Cousin"),
    /**
     * Labels do not always follow the constant name: COUSINSHUSBAND reads "Cousin Husband" while
     * COUSINSWIFE keeps "Cousins Wife".
     */
    COUSINSHUSBAND("Cousin Husband"),
    NEPHEW("Nephew"),
    NIECE("Niece"),
    SON("Son"),
    DAUGHTERINLAW("Daughter in Law"),
    DAUGHTER("Daughter"),
    SONINLAW("Son in Law"),
    GRANDSON("Grandson"),
    GRANDDAUGHTER("Granddaughter"),
    OTHER("Other")
}
