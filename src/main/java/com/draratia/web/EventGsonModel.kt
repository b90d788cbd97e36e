/*
 * Mutable event record; every field is nullable and starts null, and dates stay unparsed strings.
 */
package com.draratia.web

class EventGsonModel {
    var id: Long? = null
    var title: String? = null
    var alias: String? = null
    var description: String? = null
    var start_date: String? = null
    var end_date: String? = null
}
