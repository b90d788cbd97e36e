/*
 * Mutable holder for banner and inertial ad identifiers and statuses; every field is nullable and
 * starts null.
 */
package com.draratia.web

class AdPrefsGsonModel {
    var id: Long? = null
    var alias: String? = null
    var banner_status: String? = null
    var inertial_status: String? = null
    var app_id: String? = null
    var banner_ad_id: String? = null
    var inertial_ads_id: String? = null
}
