package com.aldavo.ui
