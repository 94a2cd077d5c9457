package com.fenlefen.minedrop.transfer
