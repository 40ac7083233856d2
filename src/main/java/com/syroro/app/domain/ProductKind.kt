/*
 * Lists the three kinds of product, stored in each Product's kind field.
 */
package com.syroro.app.domain

enum class ProductKind { VPN, BACKGROUND, SERVICE }
