/*
 * Wraps one JSON node as an account state holding its feature list; the nested Factory builds one
 * per node.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

class AccountState(node: JsonNode) {

	var FEATURE_LIST: ArrayList<String> = VOMessage.getStringArray(node, "FEATURE_LIST")

	class Factory : VOMessage.VOObjectFactory<AccountState> {
		override fun create(node: JsonNode): AccountState {
			return AccountState(node)
		}
	}
}
