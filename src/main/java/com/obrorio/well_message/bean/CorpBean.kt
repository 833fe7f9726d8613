/*
 * One organisation unit with optional type, counts and hierarchy.
 */
package com.obrorio.well_message.bean

class CorpBean(val id:Int,val name:String,val corp_type:String?,val users_count:Int?,val parent_id:Int?,
               val code_path:String?)
