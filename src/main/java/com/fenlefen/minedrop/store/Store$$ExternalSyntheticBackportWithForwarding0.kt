package com.fenlefen.minedrop.store
