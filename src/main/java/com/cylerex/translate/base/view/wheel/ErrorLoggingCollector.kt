package com.cylerex.translate.base.view.wheel

import kotlinx.coroutines.flow.FlowCollector

// Handler for Flow.catch: logs the error and lets the flow complete without emitting anything.
val errorLoggingCollector: suspend FlowCollector<Int>.(Throwable) -> Unit = {
    it.printStackTrace()
}
