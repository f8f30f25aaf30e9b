// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.monetization;

public enum IMErrorCode {
	INVALID_REQUEST, INTERNAL_ERROR, NO_FILL, NETWORK_ERROR
}
