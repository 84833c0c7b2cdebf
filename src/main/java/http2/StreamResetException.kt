package http2

import java.io.IOException

/** The message includes the error type, which may be a [preset error code][ErrorCode].  */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
