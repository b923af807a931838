package com.pridato.home.login
