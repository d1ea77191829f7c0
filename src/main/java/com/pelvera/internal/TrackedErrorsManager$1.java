package com.pelvera.internal;
