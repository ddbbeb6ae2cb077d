// Stand-in for the app runtime's UTSObject and JsonNotNull (io.dcloud.uts): the base of the result objects
// that the plug-in hands to JavaScript, and the mark on their fields that are never null.
package io.dcloud.uts

annotation class JsonNotNull

open class UTSObject
