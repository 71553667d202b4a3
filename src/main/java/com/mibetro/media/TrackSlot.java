/*
 * Empty package-private slot type, stored as one of SlotHolder's fields.
 */
package com.mibetro.media;

class TrackSlot {
}
