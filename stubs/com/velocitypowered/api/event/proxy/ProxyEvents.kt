// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.event.proxy

class ProxyInitializeEvent

class ProxyShutdownEvent
