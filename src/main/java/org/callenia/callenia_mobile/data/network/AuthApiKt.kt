package org.callenia.callenia_mobile.data.network
