package com.belroNex.DriverMC;

import com.belroNex.Driver.belroNexService;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class belroNexServiceImpl extends belroNexService {
}
