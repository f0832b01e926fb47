/*
 * Holds the tethering and diagnostics screen state as read-only StateFlows backed by private
 * MutableStateFlows, all written from coroutines in viewModelScope. A polling loop started in init
 * refreshes tether state, live throughput and the turbo flag every 250 ms. One-off jobs measure
 * ping and jitter, run a staged ping, download and upload test, and benchmark DNS resolvers.
 * Writers use update with copy, so each changes only its own fields of the latest value and the
 * poller and test jobs can share _speedMetrics and _speedTestState. onCleared cancels the poller
 * and any running speed test.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.DnsServerInfo
import com.example.model.SpeedMetrics
import com.example.model.SpeedTestPhase
import com.example.model.SpeedTestState
import com.example.model.TetherState
import com.example.network.SpeedOptimizerEngine
import com.example.network.TetherNetworkManager
import com.example.network.measureDownloadSpeed
import com.example.network.measurePingAndJitter
import com.example.network.measureUploadSpeed
import com.example.service.TetherBoostService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TetherViewModel(application: Application) : AndroidViewModel(application) {
    private val networkManager = TetherNetworkManager(application)
    /**
     * This must stay declared above _dnsList, because property initializers run in order and
     * _dnsList reads optimizerEngine.defaultDnsServers while it is created.
     */
    private val optimizerEngine = SpeedOptimizerEngine()

    // Live Tether and Diagnostics States
    private val _tetherState = MutableStateFlow(TetherState())
    val tetherState: StateFlow<TetherState> = _tetherState.asStateFlow()

    private val _speedMetrics = MutableStateFlow(SpeedMetrics())
    val speedMetrics: StateFlow<SpeedMetrics> = _speedMetrics.asStateFlow()

    private val _speedTestState = MutableStateFlow(SpeedTestState())
    val speedTestState: StateFlow<SpeedTestState> = _speedTestState.asStateFlow()

    private val _isTurboBoostEnabled = MutableStateFlow(false)
    val isTurboBoostEnabled: StateFlow<Boolean> = _isTurboBoostEnabled.asStateFlow()

    private val _dnsList = MutableStateFlow<List<DnsServerInfo>>(optimizerEngine.defaultDnsServers)
    val dnsList: StateFlow<List<DnsServerInfo>> = _dnsList.asStateFlow()

    private val _isBenchmarkingDns = MutableStateFlow(false)
    val isBenchmarkingDns: StateFlow<Boolean> = _isBenchmarkingDns.asStateFlow()

    private val _completedChecklist = MutableStateFlow<Set<String>>(emptySet())
    val completedChecklist: StateFlow<Set<String>> = _completedChecklist.asStateFlow()

    private val _isTestingPing = MutableStateFlow(false)
    val isTestingPing: StateFlow<Boolean> = _isTestingPing.asStateFlow()

    /**
     * Handles are kept so a restarted poller or a new, stopped or cleared speed test can cancel
     * the previous coroutine.
     */
    private var speedPollJob: Job? = null
    private var activeSpeedTestJob: Job? = null

    /**
     * The turbo flag is seeded before polling starts so the first emission already matches the
     * service, and the initial ping runs alongside the poller rather than after it.
     */
    init {
        // Initialize boost state from service static state
        _isTurboBoostEnabled.value = TetherBoostService.isRunning

        // Start real-time polling
        startSpeedAndStatePolling()

        // Run latency measurement on start
        runInitialPingTest()
    }

    private fun startSpeedAndStatePolling() {
        speedPollJob?.cancel()
        // Each pass waits 250 ms, so speed metrics refresh about four times a second and tether
        // state every fifth pass, about every 1.25 s; the loop ends when the job is cancelled,
        // through isActive or delay.
        speedPollJob = viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // Update active tethering state every 5 ticks
                if (tick % 5 == 0) {
                    val state = networkManager.getTetherState()
                    _tetherState.value = state
                }

                // Calculate live Rx/Tx speeds every tick
                val currentMetrics = networkManager.calculateSpeedMetrics()
                _speedMetrics.update { prev ->
                    // Preserve measured ping & jitter from speed tests unless it was 0
                    val stablePing = if (prev.pingLatencyMs > 0L) prev.pingLatencyMs else currentMetrics.pingLatencyMs
                    val stableJitter = if (prev.jitterMs > 0L) prev.jitterMs else currentMetrics.jitterMs
                    currentMetrics.copy(
                        pingLatencyMs = stablePing,
                        jitterMs = stableJitter
                    )
                }

                // Sync turbo service state
                _isTurboBoostEnabled.value = TetherBoostService.isRunning

                tick++
                delay(250L)
            }
        }
    }

    // Toggle Turbo Boost core execution
    fun toggleTurboBoost() {
        // The flag is flipped before the service call so the UI reacts at once; the poller then
        // reconciles it with the service's own state.
        val wasEnabled = _isTurboBoostEnabled.value
        _isTurboBoostEnabled.value = !wasEnabled
        if (!wasEnabled) {
            TetherBoostService.startTurboBoost()
        } else {
            TetherBoostService.stopTurboBoost()
        }
    }

    fun disableTurboBoost() {
        // Returning early makes repeated calls a no-op when boost is already off.
        if (!_isTurboBoostEnabled.value) return
        _isTurboBoostEnabled.value = false
        TetherBoostService.stopTurboBoost()
    }

    // Measure ping and jitter against the fastest server
    fun runPingAndJitterTest() {
        // _isTestingPing guards against starting a second manual ping test while one is in
        // progress.
        if (_isTestingPing.value) return
        viewModelScope.launch {
            _isTestingPing.value = true
            val fastestServer = optimizerEngine.selectFastestSpeedTestServer()
            val results = optimizerEngine.measurePingAndJitter(fastestServer)

            _speedMetrics.update { prev ->
                prev.copy(
                    pingLatencyMs = results.first,
                    jitterMs = results.second
                )
            }
            _speedTestState.update { prev ->
                prev.copy(
                    pingMs = results.first,
                    jitterMs = results.second,
                    serverName = "Fastest: ${fastestServer.displayName()}",
                    serverProvider = fastestServer.provider,
                    serverLatencyMs = if (fastestServer.latencyMs in 1L until Long.MAX_VALUE) fastestServer.latencyMs else results.first
                )
            }
            _isTestingPing.value = false
        }
    }

    // Run a full speed test (ping, download, upload) against the fastest server
    fun startInternetSpeedTest() {
        // A running test is never replaced from here; stopInternetSpeedTest is the way to end one.
        if (_speedTestState.value.isRunning) return

        activeSpeedTestJob?.cancel()
        activeSpeedTestJob = viewModelScope.launch {
            try {
                // Reset state and pick the fastest server
                _speedTestState.value = SpeedTestState(
                    phase = SpeedTestPhase.PING,
                    isRunning = true,
                    currentGaugeMbps = 0f,
                    progress = 0.04f,
                    serverName = "Scanning Global Edge Servers...",
                    statusMessage = "Auto-selecting fastest edge server with lowest latency..."
                )

                val fastestServer = optimizerEngine.selectFastestSpeedTestServer()
                val serverName = fastestServer.displayName()

                // Test server latency and jitter
                _speedTestState.update {
                    it.copy(
                        phase = SpeedTestPhase.PING,
                        progress = 0.08f,
                        serverName = "Fastest: $serverName",
                        serverProvider = fastestServer.provider,
                        serverLatencyMs = fastestServer.latencyMs,
                        statusMessage = "Measuring ping & jitter on $serverName..."
                    )
                }
                // Ping and jitter are also written to _speedMetrics, and the poller then keeps
                // these values in preference to its own.
                val pingJitterResults = optimizerEngine.measurePingAndJitter(fastestServer)
                _speedMetrics.update {
                    it.copy(
                        pingLatencyMs = pingJitterResults.first,
                        jitterMs = pingJitterResults.second
                    )
                }
                _speedTestState.update {
                    it.copy(
                        phase = SpeedTestPhase.DOWNLOAD,
                        pingMs = pingJitterResults.first,
                        jitterMs = pingJitterResults.second,
                        progress = 0.15f,
                        serverName = "Fastest: $serverName",
                        serverProvider = fastestServer.provider,
                        serverLatencyMs = if (fastestServer.latencyMs in 1L until Long.MAX_VALUE) fastestServer.latencyMs else pingJitterResults.first,
                        statusMessage = "Testing download bandwidth on $serverName..."
                    )
                }

                // Download (5 Seconds, 45%)
                val downResults = optimizerEngine.measureDownloadSpeed(fastestServer, 5000L) { cur, max, prog ->
                    _speedTestState.update {
                        it.copy(
                            phase = SpeedTestPhase.DOWNLOAD,
                            currentGaugeMbps = cur,
                            downloadMbps = cur,
                            peakDownloadMbps = max,
                            progress = 0.45f * prog + 0.15f
                        )
                    }
                }

                // Transition state to upload
                _speedTestState.update {
                    it.copy(
                        phase = SpeedTestPhase.UPLOAD,
                        currentGaugeMbps = 0f,
                        downloadMbps = downResults.first,
                        peakDownloadMbps = downResults.second,
                        progress = 0.6f,
                        statusMessage = "Testing upload bandwidth on $serverName..."
                    )
                }
                delay(250L) // short ramp pause

                // Upload (4.5 Seconds, 40%)
                val upResults = optimizerEngine.measureUploadSpeed(fastestServer, 4500L) { cur, max, prog ->
                    _speedTestState.update {
                        it.copy(
                            phase = SpeedTestPhase.UPLOAD,
                            currentGaugeMbps = cur,
                            uploadMbps = cur,
                            peakUploadMbps = max,
                            progress = 0.4f * prog + 0.6f
                        )
                    }
                }

                // Completed State
                _speedTestState.update {
                    it.copy(
                        phase = SpeedTestPhase.COMPLETED,
                        isRunning = false,
                        currentGaugeMbps = 0f,
                        downloadMbps = downResults.first,
                        peakDownloadMbps = downResults.second,
                        uploadMbps = upResults.first,
                        peakUploadMbps = upResults.second,
                        progress = 1.0f,
                        serverName = "Fastest: $serverName",
                        serverProvider = fastestServer.provider,
                        statusMessage = "Speed test complete • ${serverName} (${pingJitterResults.first} ms)"
                    )
                }

            } catch (e: Exception) {
                // A stopped or replaced test leaves the state to whoever cancelled it.
                if (e is CancellationException) throw e
                // Other failures return to IDLE but keep progress and any partial results, unlike
                // a user stop, which also zeroes progress.
                _speedTestState.update {
                    it.copy(
                        phase = SpeedTestPhase.IDLE,
                        isRunning = false,
                        currentGaugeMbps = 0f,
                        statusMessage = "Speed test interrupted"
                    )
                }
            }
        }
    }

    /**
     * Cancelling makes the test job rethrow CancellationException without writing state, so the
     * IDLE state written below is the one that remains.
     */
    fun stopInternetSpeedTest() {
        activeSpeedTestJob?.cancel()
        activeSpeedTestJob = null
        _speedTestState.update {
            it.copy(
                phase = SpeedTestPhase.IDLE,
                isRunning = false,
                currentGaugeMbps = 0f,
                progress = 0f,
                statusMessage = "Speed test stopped"
            )
        }
    }

    /**
     * This runs the same measurement as runPingAndJitterTest but does not set _isTestingPing, so a
     * manual ping test can run while it is still going.
     */
    private fun runInitialPingTest() {
        viewModelScope.launch {
            val fastestServer = optimizerEngine.selectFastestSpeedTestServer()
            val results = optimizerEngine.measurePingAndJitter(fastestServer)
            _speedMetrics.update {
                it.copy(
                    pingLatencyMs = results.first,
                    jitterMs = results.second
                )
            }
            _speedTestState.update {
                it.copy(
                    pingMs = results.first,
                    jitterMs = results.second,
                    serverName = "Fastest: ${fastestServer.displayName()}",
                    serverProvider = fastestServer.provider,
                    serverLatencyMs = if (fastestServer.latencyMs in 1L until Long.MAX_VALUE) fastestServer.latencyMs else results.first
                )
            }
        }
    }

    // Benchmark DNS resolvers and sort them by latency
    fun runDnsBenchmark() {
        if (_isBenchmarkingDns.value) return
        viewModelScope.launch {
            _isBenchmarkingDns.value = true

            // Current intermediate state mapping
            val interim = _dnsList.value.map { it.copy(latencyMs = null, isBenchmarking = true) }
            _dnsList.value = interim

            // Benchmark each server in turn
            val benchmarked = interim.map { server ->
                val latency = optimizerEngine.benchmarkDns(server.ipv4)
                server.copy(
                    latencyMs = if (latency >= 0) latency else null,
                    isBenchmarking = false
                )
            }.sortedBy { it.latencyMs ?: Long.MAX_VALUE }

            _dnsList.value = benchmarked
            _isBenchmarkingDns.value = false
        }
    }

    fun toggleChecklistItem(id: String) {
        // Membership toggles on each call, so calling twice with the same id restores the original
        // set.
        _completedChecklist.update { prev ->
            if (prev.contains(id)) {
                prev - id
            } else {
                prev + id
            }
        }
    }

    /**
     * These settings shortcuts only delegate to TetherNetworkManager, which holds the application
     * context.
     */
    fun openTetheringSettings() {
        networkManager.openTetheringSettings()
    }

    fun openHotspotSettings() {
        networkManager.openHotspotSettings()
    }

    fun openPrivateDnsSettings() {
        networkManager.openPrivateDnsSettings()
    }

    fun openMobileDataSettings() {
        networkManager.openMobileDataSettings()
    }

    /**
     * Both jobs are cancelled before the superclass runs its own teardown.
     */
    override fun onCleared() {
        speedPollJob?.cancel()
        activeSpeedTestJob?.cancel()
        super.onCleared()
    }
}
