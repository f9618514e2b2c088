/*
 * Immutable chat entry; agentName defaults to null and isSavedToInspiration to false.
 */
package com.fendatra.novel

data class AIChatMessage(val id:String, val role:String, val content:String, val timestamp:String, val agentName:String?=null, val isSavedToInspiration:Boolean=false)
