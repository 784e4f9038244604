/*
 * A plain Recorder: saving builds a Record in memory and writes nothing.
 */
package net.belteria.navigation.util

class MemoryRecorder : Recorder()
