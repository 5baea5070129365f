package com.draritia.pppbase

// Held by DataManager.licenseManager, which nothing sets or reads yet.
class LicenseManager
