package com.quabero.androidclient.networking.rest.json
