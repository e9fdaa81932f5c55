// Stand-in for Couchbase Lite 1.x's ManagerOptions; this stand-in has no manager settings.
package com.couchbase.lite;

public class ManagerOptions {
}
