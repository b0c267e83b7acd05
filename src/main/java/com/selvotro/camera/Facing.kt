package com.selvotro.camera

/** Camera lens facing. */
enum class Facing { BACK, FRONT, EXTERNAL }
