// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.plugin.annotation

import com.google.inject.BindingAnnotation

/** Binds the plugin's data directory Path. */
@BindingAnnotation
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class DataDirectory
