/*
 * Describes a page by kind and title; fields and data default to new empty JSON objects.
 */
package co.valleto.app

import org.json.JSONObject

data class Page(val kind: String, val title: String, val fields: JSONObject = JSONObject(), val data: JSONObject = JSONObject())
