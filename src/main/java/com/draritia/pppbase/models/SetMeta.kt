/*
 * Holds one set's metadata: an id and a region given at construction, plus settable flags and
 * optional strings that start at fixed defaults. Equality and hashing look only at id and region,
 * so two instances with different names or flags still compare equal and land in the same hash
 * bucket. toString shows only those two fields as well.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SetMeta(val id: Int, var region: Int) {
    /**
     * Non-null default that the JSON adapter keeps whenever the setName key is absent.
     */
    var setName                    : String  = ""
    var displayName                : String? = null
    var isOffline                  : Boolean = false
    var offlineReason              : String? = null
    var discontinued               : Boolean = false
    var invisible                  : Boolean = false
    var isSponsored                : Boolean = false
    var enforcesEnterpriseSecurity : Boolean = false
    var companyNumberLabel         : String? = null
    var customBundleId             : String? = null
    var restrictedMD5              : String? = null
    var restrictedSHA256           : String? = null
    var betaEnabled                : Boolean = false
    var requiresAccount            : Boolean = false
    var hasTerms                   : Boolean = false

    /**
     * Only id and region decide equality; setName and every flag are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SetMeta) return false
        if (id != other.id) return false
        if (region != other.region) return false
        return true
    }
    override fun hashCode(): Int {
        var result = id.hashCode()
        // Combines the two fields with multiplier 31; for id=2 and region=3 the result is 31*2+3 =
        // 65.
        result = (31 * result) + region.hashCode()
        return result
    }
    override fun toString(): String = "SetMeta(id=$id, region=$region)"
}
