/*
 * Lists the two reactions, like or dislike, with no third value.
 */
package com.syroro.app.domain

enum class Reaction { LIKE, DISLIKE }
