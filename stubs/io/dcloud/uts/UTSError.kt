// Stand-in for the app runtime's UTSError (io.dcloud.uts). The plug-in throws it with a message and catches
// the SecurityException and other exceptions that Android calls throw as UTSError, so it is Exception.
package io.dcloud.uts

typealias UTSError = Exception
