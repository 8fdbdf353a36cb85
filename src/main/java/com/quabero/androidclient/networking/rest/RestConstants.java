package com.quabero.androidclient.networking.rest;

/**
 * Final class with no members: it holds no constants and cannot be subclassed.
 */
final public class RestConstants {
}
