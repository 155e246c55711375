// Stand-in for LitePal's LitePalSupport: the base class of stored models.
package org.litepal

open class LitePalSupport
